import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordComparator;

/**
 * Orders records by the UTF string at the start of each record, using case-sensitive
 * character-code order.
 */
class RecordNameComparator implements RecordComparator
{
	public RecordNameComparator()
	{
	}
	
	public int compare(byte[] rec1, byte[] rec2)
	{
		// Оборачиваем байты первой и второй записи в потоки для чтения
		ByteArrayInputStream bais1 = new ByteArrayInputStream(rec1);
		DataInputStream dis1 = new DataInputStream(bais1);
		ByteArrayInputStream bais2 = new ByteArrayInputStream(rec2);
		DataInputStream dis2 = new DataInputStream(bais2);
		
		// Пробуем получить из байтов строки
		String objectName1 = null;
		String objectName2 = null;
		
		try
		{
			objectName1 = dis1.readUTF();
			// Both reads share one try, so if either fails, at least one name stays null and the
			// pair counts as equivalent.
			objectName2 = dis2.readUTF();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		
		if((objectName1 != null) && (objectName2 != null))
		{
			// Сравниваем их в лексикографическом порядке
			int difference = objectName1.compareTo(objectName2);
			
			// Возвращаем полученный результат
			if(difference < 0)
			{
				return RecordComparator.PRECEDES;
			}
			else if(difference == 0)
			{
				return RecordComparator.EQUIVALENT;
			}
			else
			{
				return RecordComparator.FOLLOWS;
			}
		}
		else
		{
			// Если одну или обе записи прочитать не удалось, считаем их равными
			return RecordComparator.EQUIVALENT;
		}
	}
}
