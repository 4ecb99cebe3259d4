/*
 * Lets the user replace the program's password, kept as a UTF string in record 1 of the settings
 * store that startApp reads at launch. Save opens the store and reads the current password. It
 * checks that against the old-password field and checks that both new-password fields match, then
 * overwrites record 1 and closes the store. Every outcome is reported with an alert that stays
 * until dismissed, and Back returns to the main list without touching the store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ChangePasswordForm extends Form implements CommandListener
{
	private Command backCommand;
	private Command saveCommand;
	
	private TextField oldPasswordField;
	private TextField newPasswordField;
	private TextField repeatPasswordField;
	
	// Переменные для работы с хранилищем
	private RecordStore rs;
	/**
	 * Keeps the last value read; if record 1 cannot be read it stays as before, initially empty.
	 */
	String storedPassword = "";
	
	// Конструктор класса
	public ChangePasswordForm()
	{
		super("Новый Пароль");
		
		// Each field takes up to 36 characters and masks its input.
		oldPasswordField = new TextField("Введите старый пароль:", "", 36, TextField.ANY | TextField.PASSWORD);
		this.append(oldPasswordField);
		
		newPasswordField = new TextField("Введите новый пароль:", "", 36, TextField.ANY | TextField.PASSWORD);
		this.append(newPasswordField);
		
		repeatPasswordField = new TextField("Повторите новый пароль:", "", 36, TextField.ANY | TextField.PASSWORD);
		this.append(repeatPasswordField);
		
		// Обработчик комманды
		backCommand = new Command("Назад", Command.BACK, 1);
		this.addCommand(backCommand);
		
		saveCommand = new Command("Сохранить", Command.SCREEN, 1);
		this.addCommand(saveCommand);
		
		this.setCommandListener(this);
	}

	// Обработчик нажатий
	public void commandAction(Command c, Displayable d)
	{
		if(c == backCommand) // Была нажата кнопка Назад
		{
			PasswordListScreen.showMainScreen();
		}
		else if(c == saveCommand) // Была нажата кнопка Сохранить
		{
			Display display = Display.getDisplay(PasswordsGuardian.getInstance());
			
			// Открываем хранилище, или создаём новое
			try 
			{
				this.rs = RecordStore.openRecordStore("Настройки программы", true);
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
					storedPassword = dis.readUTF();
				}
				catch(IOException ex)
				{
					ex.printStackTrace();
				}
			}
			catch(RecordStoreException e) {}
			
			// Exact, case-sensitive match with the stored password; when that is empty, an empty
			// old-password field passes.
			if(storedPassword.compareTo(oldPasswordField.getString()) != 0) // Неверный старый пароль
			{
				Alert alert = new Alert("Ошибка!");
				alert.setString("Неверный старый пароль!");
				alert.setTimeout(Alert.FOREVER);
				display.setCurrent(alert);
			}
			else if(newPasswordField.getString().compareTo(repeatPasswordField.getString()) != 0) // Пароли - не совпадают
			{
				Alert alert = new Alert("Ошибка!");
				alert.setString("Пароли не совпадают!");
				alert.setTimeout(Alert.FOREVER);
				display.setCurrent(alert);
			}
			else // Всё в порядке
			{
				// Same encoding as the reader: writeUTF puts a two-byte length before the modified
				// UTF-8 bytes. Two empty new fields are accepted and store an empty password,
				// which makes startApp skip the login form.
				ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
				DataOutputStream dos1 = new DataOutputStream(baos1);
				
				try
				{
					dos1.writeUTF(newPasswordField.getString());
				}	
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
				
				try
				{
					// Replaces record 1 in place rather than adding a record, so the other records
					// keep their IDs.
					rs.setRecord(1, baos1.toByteArray(), 0, baos1.toByteArray().length);
					
					Alert alert = new Alert("Готово!");
					alert.setString("Пароль набран успешно!");
					alert.setTimeout(Alert.FOREVER);
					display.setCurrent(alert);
				}
				catch(RecordStoreException ex) // Записать не удалось - остался старый пароль
				{
					Alert alert = new Alert("Ошибка!");
					alert.setString("Пароль не сохранён!");
					alert.setTimeout(Alert.FOREVER);
					display.setCurrent(alert);
				}
			}
			
			// Закрываем хранилище записей
			try
			{
				// Reached after every branch, so the store is closed whether the change succeeded,
				// failed or was rejected.
				rs.closeRecordStore();
			}
			catch(RecordStoreException ex) {}
		}
	}
}
