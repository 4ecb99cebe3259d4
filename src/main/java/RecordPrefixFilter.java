/*
 * Keeps records whose leading UTF string has, before its first "|", the decimal text of the key
 * given to the constructor.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordFilter;

class RecordPrefixFilter implements RecordFilter
{
	int keyValue;
	int pipeIndex;
	
	public RecordPrefixFilter(int value)
	{
		keyValue = value;
	}
	
	public boolean matches(byte[] rec)
	{
		// Оборачиваем байты записи в поток для чтения
		ByteArrayInputStream bais = new ByteArrayInputStream(rec);
		DataInputStream dis = new DataInputStream(bais);
		
		// Пробуем получить из байтов строку
		String keyValueString = null;
		
		try
		{
			keyValueString = dis.readUTF();
			
			// Берём часть строки до символа "|"
			pipeIndex = keyValueString.indexOf("|");
			// Example: with key 12, "12|Mail" matches while "120|Mail" does not, since the whole
			// prefix must be equal.
			keyValueString = keyValueString.substring(0, pipeIndex);
			
			// Сравниваем
			if(keyValueString.compareTo(Integer.toString(keyValue)) == 0)
			{
				return true;	
			}
			else
			{
				return false;
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		
        return false;
	}
}
