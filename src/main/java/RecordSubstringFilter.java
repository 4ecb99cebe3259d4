/*
 * Keeps records whose leading UTF string contains the given text, ignoring case; records that
 * cannot be read are left out.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordFilter;

class RecordSubstringFilter implements RecordFilter
{
	String substring;
	
	public RecordSubstringFilter(String substr)
	{
		substring = substr;
	}
	
	public boolean matches(byte[] rec)
	{
		// Оборачиваем байты записи в поток для чтения
		ByteArrayInputStream bais = new ByteArrayInputStream(rec);
		DataInputStream dis = new DataInputStream(bais);
		
		// Пробуем получить из байтов строку
		String objectName = null;
		
		try
		{
			objectName = dis.readUTF();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		
		if(objectName != null)
		{
			// An empty search text is found at index 0, so it keeps every readable record.
			if(objectName.toLowerCase().indexOf(substring.toLowerCase()) != -1)
			{
				return true;	
			}
			else 
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}
}
