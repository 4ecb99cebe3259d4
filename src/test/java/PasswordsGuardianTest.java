/*
 * Drives the PasswordsGuardian MIDlet end to end in a headless MicroEmulator, acting only as a
 * user would: pressing commands by label, filling form text fields and selecting rows of the
 * untitled main list. Every helper polls the current screen until a predicate holds, so each step
 * waits for the MIDlet's asynchronous screen changes before the next one runs. Results are checked
 * both on screen and directly in the three record stores, whose records are read back as UTF
 * strings or ints. restart reruns the MIDlet over the same stores, so tests can check what
 * persists between launches.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.Predicate;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

// Запускает MIDlet так же, как MicroEmulator без окна (Headless, хранилища в памяти), и работает с ним через его экраны
public class PasswordsGuardianTest
{
	/**
	 * Record store names: entries hold "folder|name|value" strings, folders hold "parent|name",
	 * and settings keep the password, the auto-logout seconds and the search keyword in records 1,
	 * 2 and 3.
	 */
	static final String ENTRIES = "PasswordsGuardian", FOLDERS = "PasswordsGuardianFolders", SETTINGS = "Настройки программы";

	@Before
	public void start()
	{
		// Runs before every test, so each test begins on the MIDlet's first screen.
		Headless.main(new String[] {"--quiet", "PasswordsGuardian"});
	}

	// Повторный запуск MIDlet'а с теми же хранилищами, как команда Start в MicroEmulator
	static void restart()
	{
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
	}

	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/**
	 * Polls every 20 ms for up to 5 seconds; on timeout fail throws with the title of the last
	 * screen seen, so the trailing return is never reached.
	 */
	static Displayable await(Predicate<Displayable> shown, String what)
	{
		Displayable d = null;
		for(long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; )
		{
			// Пока MicroEmulator переключает MIDlet'ы, экрана может не быть
			MIDletAccess m = MIDletBridge.getMIDletAccess();
			d = m == null || m.getDisplayAccess() == null ? null : m.getDisplayAccess().getCurrent();
			if(d != null && shown.test(d))
				return d;
			try { Thread.sleep(20); } catch(InterruptedException e) {}
		}
		fail("not shown: " + what + "; shown: " + (d == null ? null : d.getTitle()));
		return null;
	}

	// Экран с заголовком title (у главного списка заголовка нет: null)
	static Displayable on(String title)
	{
		return await(d -> Objects.equals(d.getTitle(), title), "screen " + title);
	}

	static Command command(String label)
	{
		// Looks only at the commands of the screen displayed right now and returns null if the
		// label is absent.
		for(Object ui : display().getCurrentUI().getCommandsUI())
			if(((CommandUI) ui).getCommand().getLabel().equals(label))
				return ((CommandUI) ui).getCommand();
		return null;
	}

	static void press(String label)
	{
		// Waits until the command appears, then dispatches it with the screen current at that
		// moment, as a soft key press would.
		Displayable d = await(x -> command(label) != null, "command " + label);
		display().commandAction(command(label), d);
	}

	// Заполняем поля ввода формы по порядку
	static Form form(String title, String... values)
	{
		Form f = (Form) on(title);
		// i walks every item while v advances only on a TextField, so ChoiceGroups and other items
		// are skipped; extra values are ignored and missing ones leave fields untouched. For
		// example, "", "pw", "pw" fills the old, new and repeat password fields.
		for(int i = 0, v = 0; i < f.size() && v < values.length; i++)
			if(f.get(i) instanceof TextField)
				((TextField) f.get(i)).setString(values[v++]);
		return f;
	}

	static void alert(String text)
	{
		// The alert is identified by its text, then dismissed through its OK command.
		await(d -> d instanceof Alert && text.equals(((Alert) d).getString()), "alert " + text);
		press("OK");
	}

	static List mainList()
	{
		return (List) await(d -> d instanceof List && d.getTitle() == null, "main list");
	}

	static List list(String... rows)
	{
		List l = mainList();
		String[] shown = new String[l.size()];
		for(int i = 0; i < shown.length; i++)
			shown[i] = l.getString(i);
		// Order matters: the rows must match exactly, and list() with no arguments asserts an
		// empty list.
		assertArrayEquals(Arrays.toString(shown), rows, shown);
		return l;
	}

	static void select(int row)
	{
		List l = mainList();
		l.setSelectedIndex(row, true);
		// Selecting a row and then sending SELECT_COMMAND mimics pressing fire on that row.
		display().commandAction(List.SELECT_COMMAND, l);
	}

	static void newFolder(String name)
	{
		press("Новая папка");
		form("Новая папка", name);
		press("Сохранить");
	}

	static void newEntry(String name, String value)
	{
		press("Новый вход");
		form("Новый вход", name, value);
		press("Сохранить");
	}

	static DataInputStream record(String store, int id) throws Exception
	{
		// Opened with createIfNecessary false, so a missing store makes the call throw instead of
		// creating an empty store.
		RecordStore rs = RecordStore.openRecordStore(store, false);
		try
		{
			// The stream wraps an in-memory array, so it stays readable after the store is closed
			// in finally.
			return new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
		}
		finally
		{
			rs.closeRecordStore();
		}
	}

	static int count(String store) throws Exception
	{
		// Returning -1 for a missing store lets tests tell a deleted store from an empty one.
		if(!Arrays.asList(RecordStore.listRecordStores()).contains(store))
			return -1;
		RecordStore rs = RecordStore.openRecordStore(store, false);
		int n = rs.getNumRecords();
		rs.closeRecordStore();
		return n;
	}

	@Test
	public void firstStartFillsDefaultSettingsAndOpensTheList() throws Exception
	{
		list();
		// A first start stores an empty password, a 60 second auto-logout and an empty search
		// keyword.
		assertEquals("", record(SETTINGS, 1).readUTF());
		assertEquals(60, record(SETTINGS, 2).readInt());
		assertEquals("", record(SETTINGS, 3).readUTF());
	}

	@Test
	public void loginAsksForTheSetPassword()
	{
		press("Установите пароль");
		// The old password field is left empty because no password is set yet.
		form("Новый Пароль", "", "pw", "pw");
		press("Сохранить");
		alert("Пароль набран успешно!");

		// Once a password is stored, the next start shows the login screen instead of the list.
		restart();
		form("Авторизация", "wrong");
		press("ОК");
		alert("Неправильный пароль!");
		form("Авторизация", "pw");
		press("ОК");
		list();

		restart();
		on("Авторизация");
		press("Выйти");
		on("Launcher");
	}

	@Test
	public void newEntryIsSavedInTheCurrentFolderSortedByName() throws Exception
	{
		newEntry("b", "2");
		newEntry("a", "1");
		list("a", "b");
		// The first saved entry, "b", is record 1, with folder id 0 for the root.
		assertEquals("0|b|2", record(ENTRIES, 1).readUTF());
	}

	@Test
	public void newFolderIsListedWithTheFolderIcon() throws Exception
	{
		newFolder("Work");
		assertNotNull(list("Work").getImage(0));
		assertEquals("0|Work", record(FOLDERS, 1).readUTF());
	}

	@Test
	public void browseOpensFoldersAndShowsEntries()
	{
		newFolder("F");
		newEntry("root", "r");
		// Row 0 is folder F; inside a folder, row 0 is the "/" row that leads back up.
		select(0);
		list("/");
		newEntry("inner", "secret");
		select(1);
		assertEquals("inner\nsecret", ((StringItem) ((Form) on("Пароль")).get(0)).getText());
		press("Назад");
		select(0);
		list("F", "root");
	}

	@Test
	public void editChangesEntriesAndFoldersButNotTheUpRow() throws Exception
	{
		press("Изменить");
		alert("Нечего изменять!");
		newFolder("F");
		newEntry("a", "1");
		list("F", "a").setSelectedIndex(0, true);
		press("Изменить");
		form("Изменить папку", "G");
		press("Сохранить");
		// Row 1 is entry "a", because folders are listed before entries.
		list("G", "a").setSelectedIndex(1, true);
		press("Изменить");
		form("Изменить запись", "b", "2");
		press("Сохранить");
		list("G", "b");
		assertEquals("0|b|2", record(ENTRIES, 1).readUTF());
		select(0);
		list("/");
		press("Изменить");
		// The "/" row cannot be edited.
		alert("Запрещено!");
	}

	@Test
	public void deleteAsksAndRemovesAFolderWithWhatItHolds() throws Exception
	{
		press("Удалить");
		alert("Нечего удалять!");
		newFolder("F");
		select(0);
		newEntry("x", "1");
		list("/", "x").setSelectedIndex(0, true);
		press("Удалить");
		alert("Нельзя удалить!");
		select(0);
		press("Удалить");
		on("Внимание!");
		press("Нет");
		list("F");
		press("Удалить");
		on("Внимание!");
		press("Да");
		list();
		// Deleting the folder also removed its entry; both stores remain, but with zero records.
		assertEquals(0, count(FOLDERS));
		assertEquals(0, count(ENTRIES));
	}

	@Test
	public void copyPutsAnEntryIntoAnotherFolderAndMovesItOnRequest()
	{
		press("Копировать");
		alert("Нечего копировать!");
		newFolder("F");
		newEntry("e", "v");
		list("F", "e").setSelectedIndex(1, true);
		press("Копировать");
		((ChoiceGroup) form("Копировать").get(0)).setSelectedIndex(1, true);
		// The first copy goes into F and leaves the original in the root.
		press("Копировать");
		list("F", "e").setSelectedIndex(1, true);
		press("Копировать");
		Form f = form("Копировать");
		((ChoiceGroup) f.get(0)).setSelectedIndex(1, true);
		((ChoiceGroup) f.get(1)).setSelectedIndex(0, true);
		press("Копировать");
		list("F");
		select(0);
		list("/", "e", "e");
		press("Копировать");
		alert("Нельзя копировать!");

		// Папка переносится вместе с содержимым
		select(0);
		newFolder("G");
		list("F", "G").setSelectedIndex(0, true);
		press("Копировать");
		f = form("Копировать");
		ChoiceGroup to = (ChoiceGroup) f.get(0);
		// The target folder is found by its name rather than by a fixed index.
		for(int i = 0; i < to.size(); i++)
			if(to.getString(i).equals("G"))
				to.setSelectedIndex(i, true);
		((ChoiceGroup) f.get(1)).setSelectedIndex(0, true);
		press("Копировать");
		list("G");
		select(0);
		list("/", "F");
		select(1);
		list("/", "e", "e");
	}

	@Test
	public void searchFindsEntriesInAllFoldersAndKeepsTheKeyword() throws Exception
	{
		newFolder("F");
		newEntry("Mail", "1");
		newEntry("bank", "2");
		select(0);
		newEntry("gmail", "3");
		press("Поиск");
		((ChoiceGroup) form("Поиск", "MAIL").get(1)).setSelectedIndex(0, true);
		press("Поиск");
		list("Mail", "gmail");
		assertEquals("MAIL", record(SETTINGS, 3).readUTF());
		// Открыта папка F, а "Mail" лежит в корне и там остаётся
		press("Изменить");
		form("Изменить запись", "Mail", "9");
		press("Сохранить");
		// Editing a search hit keeps it in folder 0, even though folder F is open.
		assertEquals("0|Mail|9", record(ENTRIES, 1).readUTF());

		restart();
		// The keyword survives a restart, so the list is still filtered; clearing it brings back
		// the normal root list.
		list("Mail", "gmail");
		press("Поиск");
		form("Поиск", "");
		press("Поиск");
		list("F", "Mail", "bank");
	}

	@Test
	public void changePasswordChecksTheOldPasswordAndTheRepeat() throws Exception
	{
		press("Установите пароль");
		form("Новый Пароль", "x", "a", "a");
		press("Сохранить");
		alert("Неверный старый пароль!");
		form("Новый Пароль", "", "a", "b");
		press("Сохранить");
		alert("Пароли не совпадают!");
		form("Новый Пароль", "", "a", "a");
		press("Сохранить");
		alert("Пароль набран успешно!");
		assertEquals("a", record(SETTINGS, 1).readUTF());
	}

	@Test
	public void autoLogoutEndsTheMidletAfterTheSavedSeconds() throws Exception
	{
		press("Авто выход");
		form("Авто выход", "");
		press("Сохранить");
		alert("Введите время!");
		form("Авто выход", "1");
		press("Сохранить");
		assertEquals(1, record(SETTINGS, 2).readInt());
		alert("Время авто выключения сохранено!");
		// После паузы время идёт от последней команды на новом главном экране
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		// The loop expects each command to restart the 1 second countdown, so about 3 seconds of
		// presses must pass without an exit; after the presses stop, the Launcher must appear
		// within the 5 second wait.
		for(int i = 0; i < 12; i++)
		{
			press("Новый вход");
			press("Назад");
			Thread.sleep(250);
		}
		on("Launcher");
	}

	@Test
	public void resetRemovesEntriesFoldersAndSettings() throws Exception
	{
		newFolder("F");
		newEntry("e", "v");
		press("Сбросить");
		on("Внимание!");
		press("Да");
		list();
		assertEquals(0, count(ENTRIES));
		assertEquals(0, count(FOLDERS));
		// Reset deletes the settings store outright, which is why saving a password or timeout
		// afterwards reports failure.
		assertEquals(-1, count(SETTINGS));

		press("Установите пароль");
		form("Новый Пароль", "", "a", "a");
		press("Сохранить");
		alert("Пароль не сохранён!");
		press("Назад");
		press("Авто выход");
		form("Авто выход", "5");
		press("Сохранить");
		alert("Время авто выключения не сохранено!");
	}

	@Test
	public void aboutShowsTheCanvasAndBackReturns()
	{
		press("О нас");
		await(d -> d instanceof Canvas, "about");
		press("Back");
		list();
	}

	@Test
	public void exitEndsTheMidlet()
	{
		press("Выход");
		on("Launcher");
	}
}
