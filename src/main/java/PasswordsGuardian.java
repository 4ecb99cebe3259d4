import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Program entry point; it shows the password prompt or the main screen, and it creates default
 * settings on first start.
 */
public class PasswordsGuardian extends MIDlet implements CommandListener
{
	private static PasswordsGuardian instance = null;
	
	private Display display;
	private Command exitCommand;
	private Command okCommand;
	private RecordStore rs;
	private Timer timer;
	
	private Form authForm;
	private TextField passwordField;
	
	String password = "";
	
	/**
	 * This stays true across a pause, so a later startApp goes straight to the main screen without
	 * asking again.
	 */
	boolean authorized = false;

	public PasswordsGuardian() 
	{
		display = Display.getDisplay(this);
		// Other screens get the Display through getInstance, so this is set before startApp and
		// cleared in destroyApp.
		instance = this;
	}
	
	public static PasswordsGuardian getInstance()
	{
		return instance;
	}

	public void startApp()
	{
		boolean fileOpened = false;
		
		// Открываем или создаём хранилище для настроек программы
		try 
		{
			rs = RecordStore.openRecordStore("Настройки программы", true);
		}
		catch(RecordStoreException e) {}
		
		// Пробуем прочитать записи из хранилища
		try 
		{
			// Получаем первую запись
			byte[] data = rs.getRecord(1);
			
			// Разбираем её, считываем пароль для входа и задаём его значение
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			
			try
			{
				password = dis.readUTF();
				// Set only after record 1 is decoded, so a missing or unreadable record starts the
				// default-record step below.
				fileOpened = true;
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
			}
		}
		catch(RecordStoreException e) {}
		
		// Если пароль прочитать не удалось (первый запуск), заполняем хранилище записями по-умолчанию
		if(!fileOpened)
		{
			// Создаём запись с пустым паролем по-умолчанию и сохраняем её
			ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
			DataOutputStream dos1 = new DataOutputStream(baos1);
			
			try
			{
				dos1.writeUTF("");
			}	
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
			
			try
			{
				rs.addRecord(baos1.toByteArray(), 0, baos1.toByteArray().length);
			}
			catch(RecordStoreException ex) {}
			
			// Создаём запись с числовым значением по-умолчанию (60) и сохраняем её
			ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
			DataOutputStream dos2 = new DataOutputStream(baos2);
			
			try
			{
				dos2.writeInt(60);
			}	
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
			
			try
			{
				rs.addRecord(baos2.toByteArray(), 0, baos2.toByteArray().length);
			}
			catch(RecordStoreException ex) {}
			
			// Создаём запись с пустой строкой по-умолчанию и сохраняем её
			ByteArrayOutputStream baos3 = new ByteArrayOutputStream();
			DataOutputStream dos3 = new DataOutputStream(baos3);
			
			try
			{
				dos3.writeUTF("");
			}	
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
			
			try
			{
				rs.addRecord(baos3.toByteArray(), 0, baos3.toByteArray().length);
			}
			catch(RecordStoreException ex) {}
		}
		
		// Закрываем хранилище с настройками
		try
		{
			rs.closeRecordStore();
		}
		catch(RecordStoreException ex) {}

		// Проверяем, установлен ли пароль на доступ в программу - если да, то требуем ввода пароля, если нет, то сразу запускаем главный экран
		if(password.length() == 0 || authorized == true)
		{
			startTimer();
		}
		else
		{
			authForm = new Form("Авторизация");
			passwordField = new TextField("Введите пароль:", "", 36, TextField.ANY | TextField.PASSWORD);
			authForm.append(passwordField);
			exitCommand = new Command("Выйти", Command.EXIT, 1);
			authForm.addCommand(exitCommand);
			okCommand = new Command("ОК", Command.SCREEN, 1);
			authForm.addCommand(okCommand);
			authForm.setCommandListener(this);
			display.setCurrent(authForm);
		}
	}

	public void pauseApp() {}

	public void destroyApp (boolean unconditional)
	{
		// Останавливаем таймер главного экрана
		if(timer != null)
		{
			timer.cancel();
		}
		instance = null;
	}
	
	// Методы для работы программы ---------------------------------------------------------------------------------------------------------------------------------------------
	
	// Метод для запуска таймера главного экрана
	void startTimer()
	{
		authorized = true; // Ставим признак авторизации
		
		// The screen object is a timer task and runs every second, starting immediately.
		PasswordListScreen list = new PasswordListScreen();
		
		// После паузы startApp создаёт новый главный экран - таймер прежнего останавливаем
		if(timer != null)
		{
			timer.cancel();
		}
		// A cancelled Timer cannot be scheduled again, so a new one is created.
		timer = new Timer();
    	timer.schedule(list, 0, 1000);
	}
	
	// Метод выхода из программы
	void exit()
  	{
    	// notifyDestroyed does not call destroyApp, so the timer is stopped here first.
    	this.destroyApp(true);
    	this.notifyDestroyed();
  	}
	
	// Обработка событий
	public void commandAction(Command command, Displayable s)
	{
		// Выбрана команда закрыть приложение
		if (command == exitCommand)
	    {
	      exit();
	    }
	    else if (command == okCommand) // Была нажата кнопка ОК
	    {
	    	if(password.compareTo(passwordField.getString()) == 0) // Пароль совпадает с хранящимся
	    	{
	    		startTimer();
	    	}
	    	else // Выводим сообщение о неверном пароле
	    	{
				Alert alert = new Alert("Ошибка!");
				alert.setString("Неправильный пароль!");
				alert.setTimeout(Alert.FOREVER);
				// When the alert is dismissed, the display returns to the password form so the
				// user can try again.
				display.setCurrent(alert);
	    	}
	    }
	}
}
