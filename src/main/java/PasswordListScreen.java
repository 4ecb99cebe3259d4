/*
 * Browses, edits and persists a two-level store of folders and password entries on a MIDP phone,
 * and logs the user out after a period of inactivity. The constructor reads the saved timeout and
 * search text from the settings store, builds the list through reloadList and attaches every
 * command. commandAction then routes each command to a form, a store write or a confirmation. Each
 * handler that changes data finishes by calling reloadList, which rebuilds the rows together with
 * the recordIds and recordValues arrays; every later handler relies on those arrays to map the
 * selected row back to a store record. The run method checks idle time against timeoutMillis,
 * which commandAction refreshes on every command.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Serves as the list's command listener and also as the idle-logout timer task, so run and
 * commandAction share timeoutMillis and lastActivityTime.
 */
public class PasswordListScreen extends TimerTask implements CommandListener
{
 /**
  * Static so that showMainScreen can put the list back on screen without holding an instance.
  */
 private static List recordList;
 private ChoiceGroup folderChoice, optionChoice;
 private TextField nameField, valueField;
 private RecordStore folderStore, recordStore, settingsStore;
 private Image folderIcon;
 private Form currentForm;
 /**
  * The save commands share a label, but each is a separate object; commandAction tells them apart
  * only by identity, so each one picks the store and write mode for the form that carries it.
  */
 private Command exitCommand, backCommand, setPasswordCommand, aboutCommand, newFolderCommand, saveFolderCommand, saveNewFolderCommand;
 private Command newEntryCommand, saveEditCommand, saveNewRecordCommand, deleteCommand, editCommand, copyCommand, copyConfirmCommand;
 private Command yesCommand, noCommand, resetCommand, searchCommand, searchConfirmCommand, autoLogoutCommand, saveTimeoutCommand;
 
 /**
  * Idle limit in milliseconds; the settings store keeps it in seconds, so it is multiplied or
  * divided by 1000 at each load, save or display.
  */
 int timeoutMillis=60000;
 /**
  * folderCount and currentFolderId together fix where folder rows end in the list; rowIndex is a
  * cursor shared by the list-building loops and reset before each one.
  */
 int separatorIndex, secondSeparatorIndex, currentFolderId=0, recordCount=0, totalCount=0, rowIndex=0, folderCount=0;
 /**
  * recordIds is parallel to the list rows, and each slot holds the store record id for that row,
  * or 0 for the "/" row; folderIds is parallel to the folder choices on the copy form.
  */
 int recordIds[], folderIds[];
 long lastActivityTime;
 
 /**
  * recordValues holds each entry row's value and an empty string for folder rows; pendingAction
  * names the step that the Yes command will run, and searchText switches reloadList into search
  * mode when it is not empty.
  */
 String recordValues[], pendingAction="", searchText="";
 
 /**
  * Compares elapsed idle time with the limit and exits the application once it is reached; for
  * example, with a 60000 ms limit and 61000 ms since the last command, it exits.
  */
 public void run()
  {
    // Any timeout of zero or below turns auto-logout off: the task cancels itself, and later runs
    // never happen.
    if(timeoutMillis<1)
    {
     cancel();
     return;
    }
    
    if((System.currentTimeMillis()-lastActivityTime)>= timeoutMillis)
     PasswordsGuardian.getInstance().exit();
  }
  
 /**
  * Loads the saved settings, fills the list for the root folder, creates and attaches the
  * commands, and shows the list.
  */
 public PasswordListScreen()
 {
  recordList = new List(null, Choice.IMPLICIT);
  DataInputStream inputData;
  ByteArrayInputStream inputBytes;
  
  try
  {
   // Opened with create set to true, so on first start an empty settings store appears, and the
   // reads below fail and leave the defaults.
   settingsStore=RecordStore.openRecordStore("Настройки программы", true);
  }
  catch(RecordStoreException rse){}
  
  try
  {
   // Record 2 holds the timeout in seconds as an int; when it is missing, the RecordStoreException
   // is swallowed, and the default 60000 ms and empty search text remain.
   inputBytes = new ByteArrayInputStream(settingsStore.getRecord(2));
   inputData = new DataInputStream(inputBytes);
   try
   {
    timeoutMillis=inputData.readInt();
    timeoutMillis*=1000;
    
    // Record 3 holds the saved search text, and it is read only when record 2 was read; when the
    // text is non-empty, the first list shown is a search result.
    inputBytes = new ByteArrayInputStream(settingsStore.getRecord(3));
    inputData = new DataInputStream(inputBytes);
    searchText=inputData.readUTF();
   }
   catch(IOException ioe){ioe.printStackTrace();}
  }
  catch(RecordStoreException rse){}
  
  try
  {
   settingsStore.closeRecordStore();
  }
  catch(RecordStoreException rse){}
  
  // Starts the idle clock at construction, so the first timeout is counted from startup.
  lastActivityTime=System.currentTimeMillis();
  
  // Must run before the commands are attached, because it fills recordList, recordIds and
  // recordValues, which every handler indexes.
  reloadList();
  
  exitCommand = new Command("Выход", Command.EXIT, 1);
  backCommand = new Command("Назад", Command.BACK, 1);
  setPasswordCommand = new Command("Установите пароль", Command.SCREEN, 1);
  aboutCommand = new Command("О нас", Command.SCREEN, 1);
  newFolderCommand = new Command("Новая папка", Command.SCREEN, 1);
  saveFolderCommand = new Command("Сохранить", Command.BACK, 1);
  saveNewFolderCommand = new Command("Сохранить", Command.BACK, 1);
  newEntryCommand = new Command("Новый вход", Command.SCREEN, 1);
  saveEditCommand = new Command("Сохранить", Command.BACK, 1);
  saveNewRecordCommand = new Command("Сохранить", Command.BACK, 1);
  deleteCommand = new Command("Удалить", Command.SCREEN, 1);
  editCommand = new Command("Изменить", Command.SCREEN, 1);
  copyCommand = new Command("Копировать", Command.SCREEN, 1);
  copyConfirmCommand = new Command("Копировать", Command.SCREEN, 1);
  yesCommand = new Command("Да", Command.SCREEN, 1);
  noCommand = new Command("Нет", Command.SCREEN, 1);
  resetCommand = new Command("Сбросить", Command.SCREEN, 1);
  searchCommand = new Command("Поиск", Command.SCREEN, 1);
  searchConfirmCommand = new Command("Поиск", Command.SCREEN, 1);
  autoLogoutCommand = new Command("Авто выход", Command.SCREEN, 1);
  saveTimeoutCommand = new Command("Сохранить", Command.SCREEN, 1);
  
  recordList.addCommand(exitCommand);
  recordList.addCommand(newEntryCommand);
  recordList.addCommand(newFolderCommand);
  recordList.addCommand(editCommand);
  recordList.addCommand(copyCommand);
  recordList.addCommand(deleteCommand);
  recordList.addCommand(searchCommand);
  recordList.addCommand(setPasswordCommand);
  recordList.addCommand(autoLogoutCommand);
  recordList.addCommand(resetCommand);
  recordList.addCommand(aboutCommand);
  
  recordList.setCommandListener(this);
  
  Display.getDisplay(PasswordsGuardian.getInstance()).setCurrent(recordList);
 }
 
 /**
  * Dispatches on command identity; each branch either shows a form whose own commands come back
  * here, or writes to a store and then calls reloadList to return to the list.
  */
 public void commandAction(Command c, Displayable d)
 {
  DataInputStream inputData;
  DataOutputStream outputData;
  ByteArrayInputStream inputBytes;
  ByteArrayOutputStream outputBytes;
  // Any command counts as activity and postpones the auto-logout.
  lastActivityTime=System.currentTimeMillis();
  
  if (c == List.SELECT_COMMAND)
  {
   // Folder rows (plus the "/" row inside a folder) come before password rows
   if(recordList.getSelectedIndex()<(currentFolderId!=0 && searchText.compareTo("")==0 ? (folderCount+1) : folderCount))
   {
    // The "/" row has id 0, so choosing it returns to the root folder, not to the parent; a folder
    // row makes that folder current.
    currentFolderId=recordIds[recordList.getSelectedIndex()];
    reloadList();
   } 
   else
   {
    // An entry row opens a read-only form that shows the name and the value from the parallel
    // recordValues slot.
    currentForm=new Form("Пароль");
    currentForm.append(recordList.getString(recordList.getSelectedIndex())+"\n"+recordValues[recordList.getSelectedIndex()]);
    currentForm.addCommand(backCommand);
    currentForm.setCommandListener(this);
    Display.getDisplay(PasswordsGuardian.getInstance()).setCurrent(currentForm);
   } 
  }
  else
  if (c == yesCommand)
  {
   // Runs whichever action the Delete or Reset handler stored in pendingAction.
   applyPendingAction();
  }
  else  
  if (c == noCommand)
  {
   reloadList();
   Display.getDisplay(PasswordsGuardian.getInstance()).setCurrent(recordList);
  }
  else
  if (c == exitCommand)
  {
   PasswordsGuardian.getInstance().exit();
  }
  else
  if (c == aboutCommand)
  {
   new AboutCanvas();
  }
  else
  if (c == backCommand)
  {
   reloadList();
   Display.getDisplay(PasswordsGuardian.getInstance()).setCurrent(recordList);
  }
  else
  if (c == setPasswordCommand)
  {
   Display.getDisplay(PasswordsGuardian.getInstance()).setCurrent(new ChangePasswordForm());
  }
  else
  if (c == newEntryCommand)
  {
   showEntryForm(true);
  }
  else
  if (c == newFolderCommand)
  {
   showFolderForm(true);
  }
  else
  if (c == editCommand)
  {
   // The empty-list check comes first, because getSelectedIndex returns -1 on an empty list and
   // would index the arrays out of range.
   if(recordList.size()==0)
   {
    Alert alert = new Alert("Ошибка!");
    alert.setString("Нечего изменять!");
    alert.setTimeout(Alert.FOREVER);
    Display.getDisplay(PasswordsGuardian.getInstance()).setCurrent(alert);
   }
   else
   if((currentFolderId!=0 && recordList.getSelectedIndex()==0 && searchText.compareTo("")==0))
   {
    // Row 0 inside a folder, outside search mode, is the synthetic "/" row, which has no store
    // record to edit.
    Alert alert = new Alert("Ошибка!");
    alert.setString("Запрещено!");
    alert.setTimeout(Alert.FOREVER);
    Display.getDisplay(PasswordsGuardian.getInstance()).setCurrent(alert);
   }
   else
   if(recordList.getSelectedIndex()<(currentFolderId!=0 && searchText.compareTo("")==0 ? (folderCount+1) : folderCount))
   showFolderForm(false);
   else
   showEntryForm(false);
  }
  else
  if (c == saveEditCommand)
  {
   try
   {
    recordStore=RecordStore.openRecordStore("PasswordsGuardian", true);
   }
   catch(RecordStoreException rse){}      
   
   outputBytes= new ByteArrayOutputStream();
   outputData= new DataOutputStream(outputBytes);
   
   try
   {
    // Папка записи берётся из неё самой: в результатах поиска открыта может быть другая папка
    inputBytes = new ByteArrayInputStream(recordStore.getRecord(recordIds[recordList.getSelectedIndex()]));
    inputData = new DataInputStream(inputBytes);
    String foundName=inputData.readUTF();
    // Rebuilds the entry as parentId|name|value from the two text fields; for example, a stored
    // "5|Mail|old" edited to Web and x becomes "5|Web|x".
    outputData.writeUTF(foundName.substring(0, foundName.indexOf("|"))+"|"+nameField.getString()+"|"+valueField.getString());
   }
   catch(IOException ioe){ioe.printStackTrace();}   
   catch(RecordStoreException rse){}
 
   try
   {
    // Overwrites the same record id, so the entry keeps its place in its folder and recordIds
    // stays valid until reloadList runs.
    recordStore.setRecord(recordIds[recordList.getSelectedIndex()], outputBytes.toByteArray(), 0, outputBytes.toByteArray().length);
   }
   catch(RecordStoreException rse){}
   
   
   try
   {
    recordStore.closeRecordStore();
   }
   catch(RecordStoreException rse){}
   
   reloadList();
   Display.getDisplay(PasswordsGuardian.getInstance()).setCurrent(recordList);  
  }
  else
  if (c == saveFolderCommand)
  {
   try
   {
    folderStore=RecordStore.openRecordStore("PasswordsGuardianFolders", true);
   }
   catch(RecordStoreException rse){}      

   outputBytes= new ByteArrayOutputStream();
   outputData= new DataOutputStream(outputBytes);
  
   try
   {
    // A folder row listed in the current folder has currentFolderId as its parent, so the parent
    // is rewritten with the same id while only the name changes.
    outputData.writeUTF(currentFolderId+"|"+nameField.getString());
   }
   catch(IOException ioe){ioe.printStackTrace();}   
 
   try
   {
    folderStore.setRecord(recordIds[recordList.getSelectedIndex()], outputBytes.toByteArray(), 0, outputBytes.toByteArray().length);
   }
   catch(RecordStoreException rse){}
   
   
   try
   {
    folderStore.closeRecordStore();
   }
   catch(RecordStoreException rse){}
   
   reloadList();
   Display.getDisplay(PasswordsGuardian.getInstance()).setCurrent(recordList);  
  }
  else
  if (c == saveNewRecordCommand)
  {
   try
   {
    recordStore=RecordStore.openRecordStore("PasswordsGuardian", true);
   }
   catch(RecordStoreException rse){}      
   
   outputBytes= new ByteArrayOutputStream();
   outputData= new DataOutputStream(outputBytes);
  
   try
   {
    // A new entry always goes into the folder being viewed, and its id is assigned by addRecord.
    outputData.writeUTF(currentFolderId+"|"+nameField.getString()+"|"+valueField.getString());
   }
   catch(IOException ioe){ioe.printStackTrace();}   
 
   try
   {
    recordStore.addRecord(outputBytes.toByteArray(), 0, outputBytes.toByteArray().length);
   }
   catch(RecordStoreException rse){}
   
   
   try
   {
    recordStore.closeRecordStore();
   }
   catch(RecordStoreException rse){}
   
   reloadList();
   Display.getDisplay(PasswordsGuardian.getInstance()).setCurrent(recordList);  
  } 
  else
  if (c == saveNewFolderCommand)
  {
   try
   {
    folderStore=RecordStore.openRecordStore("PasswordsGuardianFolders", true);
   }
   catch(RecordStoreException rse){}      

   outputBytes= new ByteArrayOutputStream();
   outputData= new DataOutputStream(outputBytes);
   
   try
   {
    // A new folder is created as a child of the folder currently shown, or of the root when
    // currentFolderId is 0.
    outputData.writeUTF(currentFolderId+"|"+nameField.getString());
   }
   catch(IOException ioe){ioe.printStackTrace();}   

   try
   {
    folderStore.addRecord(outputBytes.toByteArray(), 0, outputBytes.toByteArray().length);
   }
   catch(RecordStoreException rse){}
   
   
   try
   {
    folderStore.closeRecordStore();
   }
   catch(RecordStoreException rse){}
   
   reloadList();
   Display.getDisplay(PasswordsGuardian.getInstance()).setCurrent(recordList);  
  }
  else
  if (c == deleteCommand)
  {
   if(recordList.size()==0)
   {
    Alert alert = new Alert("Ошибка!");
    alert.setString("Нечего удалять!");
    alert.setTimeout(Alert.FOREVER);
    Display.getDisplay(PasswordsGuardian.getInstance()).setCurrent(alert);
   }
   else
   if((currentFolderId!=0 && recordList.getSelectedIndex()==0 && searchText.compareTo("")==0))
   {
    Alert alert = new Alert("Ошибка!");
    alert.setString("Нельзя удалить!");
    alert.setTimeout(Alert.FOREVER);
    Display.getDisplay(PasswordsGuardian.getInstance()).setCurrent(alert);
   }
   else
   {
    // The action is stored after the dialog is shown; this works because applyPendingAction runs
    // only later, when the user presses Yes.
    showConfirmDialog("Вы уверены?");
    pendingAction="удалить";
   } 
  }
  else
  if (c == resetCommand)
  {
   // Reset asks for confirmation first, because applyPendingAction deletes every store.
   showConfirmDialog("Вы уверены?");
   pendingAction="Сбросить";
  }
  else
  if (c == copyCommand)
  {
   if(recordList.size()==0)
   {
    Alert alert = new Alert("Ошибка!");
    alert.setString("Нечего копировать!");
    alert.setTimeout(Alert.FOREVER);
    Display.getDisplay(PasswordsGuardian.getInstance()).setCurrent(alert);
   }
   else
   if((currentFolderId!=0 && recordList.getSelectedIndex()==0 && searchText.compareTo("")==0))
   {
    Alert alert = new Alert("Ошибка!");
    alert.setString("Нельзя копировать!");
    alert.setTimeout(Alert.FOREVER);
    Display.getDisplay(PasswordsGuardian.getInstance()).setCurrent(alert);
   }
   else
   {
    currentForm=new Form("Копировать");
    // Target choices are "/" followed by every folder in the store, unfiltered and in enumeration
    // order, so any folder can be chosen, including the selected one.
    folderChoice=new ChoiceGroup("Копировать", Choice.EXCLUSIVE);
   
    try
    {
     folderStore=RecordStore.openRecordStore("PasswordsGuardianFolders", true);
    }
    catch(RecordStoreException rse){}      
   
    try
    {
     RecordEnumeration re;
     re=folderStore.enumerateRecords(null, null, false);
     // One extra slot for the root "/" choice at index 0, so index i in folderChoice maps to
     // folderIds[i].
     folderIds= new int[re.numRecords() + 1];     
     byte[] record=null;
     String foundName=null;
     int folderId;
    
     folderIds[0]=0;
     folderChoice.append("/", null);
     rowIndex=1;
    
     while (re.hasNextElement())
     {
      folderId=re.nextRecordId();
      folderIds[rowIndex]=folderId;
      record=folderStore.getRecord(folderId);
      inputBytes = new ByteArrayInputStream(record);
      inputData = new DataInputStream(inputBytes);

      try
      {
       foundName=inputData.readUTF();
      }
      catch(IOException ioe){ioe.printStackTrace();}

      separatorIndex=foundName.indexOf("|");
      // Only the folder name after the first bar is shown; the target id is kept in folderIds at
      // the same index.
      folderChoice.append(foundName.substring(separatorIndex+1), null);
      rowIndex++;
     }
    }
    catch(RecordStoreException rse){rse.printStackTrace();}
   
    currentForm.append(folderChoice);
    
    // A single MULTIPLE choice serves as a checkbox; index 0 selects move instead of copy.
    optionChoice=new ChoiceGroup(null, Choice.MULTIPLE);
    optionChoice.append("Удалить после копирования", null);
    currentForm.append(optionChoice);
   
    try
    {
     folderStore.closeRecordStore();
    }
    catch(RecordStoreException rse){}
    
    currentForm.addCommand(backCommand);
    currentForm.addCommand(copyConfirmCommand);
    currentForm.setCommandListener(this);
    Display.getDisplay(PasswordsGuardian.getInstance()).setCurrent(currentForm);
   }
  }
  else
  if (c == copyConfirmCommand)
  {
   // The same row boundary as for selection decides whether a folder or an entry is copied.
   if(recordList.getSelectedIndex()<(currentFolderId!=0 && searchText.compareTo("")==0 ? (folderCount+1) : folderCount))
   {
    try
    {
     folderStore=RecordStore.openRecordStore("PasswordsGuardianFolders", true);
    }
    catch(RecordStoreException rse){}      

    outputBytes= new ByteArrayOutputStream();
    outputData= new DataOutputStream(outputBytes);
  
    try
    {
     // The selected folder is written under the chosen parent, with its name taken from the
     // visible row text.
     outputData.writeUTF(folderIds[folderChoice.getSelectedIndex()]+"|"+recordList.getString(recordList.getSelectedIndex()));
    }
    catch(IOException ioe){ioe.printStackTrace();}   
 
    try
    {
     // Without the move option, a new folder record is added with the same name, and the chosen
     // folder's entries and subfolders are not duplicated.
     if(optionChoice.isSelected(0)) // Перенос: папка остаётся той же записью, и её содержимое переходит вместе с ней
      folderStore.setRecord(recordIds[recordList.getSelectedIndex()], outputBytes.toByteArray(), 0, outputBytes.toByteArray().length);
     else
      folderStore.addRecord(outputBytes.toByteArray(), 0, outputBytes.toByteArray().length);
    }
    catch(RecordStoreException rse){}
   
    try
    {
     folderStore.closeRecordStore();
    }
    catch(RecordStoreException rse){}     
   } 
   else
   {
    try
    {
     recordStore=RecordStore.openRecordStore("PasswordsGuardian", true);
    }
    catch(RecordStoreException rse){}      

    outputBytes= new ByteArrayOutputStream();
    outputData= new DataOutputStream(outputBytes);
  
    try
    {
     // The copied entry keeps its name and value but takes the chosen folder's id as its parent,
     // in a new record.
     outputData.writeUTF(folderIds[folderChoice.getSelectedIndex()]+"|"+recordList.getString(recordList.getSelectedIndex())+"|"+recordValues[recordList.getSelectedIndex()]);
    }
    catch(IOException ioe){ioe.printStackTrace();}   
 
    try
    {
     recordStore.addRecord(outputBytes.toByteArray(), 0, outputBytes.toByteArray().length);
    }
    catch(RecordStoreException rse){}
   
    try
    {
     recordStore.closeRecordStore();
    }
    catch(RecordStoreException rse){}    
   } 
   
   // Удаляем после копирования только запись: перенесённая папка уже на новом месте
   if(optionChoice.isSelected(0) && recordList.getSelectedIndex()>=(currentFolderId!=0 && searchText.compareTo("")==0 ? (folderCount+1) : folderCount))
   {
    // applyPendingAction reads the still-selected row to find the original entry, so this must
    // happen before any reloadList call resets the list.
    pendingAction="удалить";
    applyPendingAction();
   }
   else
   {
    reloadList();
    Display.getDisplay(PasswordsGuardian.getInstance()).setCurrent(recordList);  
   } 
  }
  else
  if (c == autoLogoutCommand)
  {
   currentForm=new Form("Авто выход");
   // The field is prefilled in seconds; six NUMERIC digits allow up to 999999 seconds, and
   // 999999000 ms still fits in an int.
   nameField=new TextField("Введите время авто выключения:", Integer.toString(timeoutMillis/1000), 6, TextField.NUMERIC);
   currentForm.append(nameField);
   currentForm.append("0 = Не выходить");   
   currentForm.addCommand(backCommand);
   currentForm.addCommand(saveTimeoutCommand);
   currentForm.setCommandListener(this);
   Display.getDisplay(PasswordsGuardian.getInstance()).setCurrent(currentForm);  
  }
  else
  if (c == saveTimeoutCommand && nameField.getString().length()==0)
  {
   // An empty field is rejected here, before parseInt in the next branch could fail on it.
   Alert alert = new Alert("Ошибка!");
   alert.setString("Введите время!");
   alert.setTimeout(Alert.FOREVER);
   Display.getDisplay(PasswordsGuardian.getInstance()).setCurrent(alert);
  }
  else
  if (c == saveTimeoutCommand)
  {
   try
   {
    settingsStore=RecordStore.openRecordStore("Настройки программы", true);
   }
   catch(RecordStoreException rse){}      
   
   outputBytes= new ByteArrayOutputStream();
   outputData= new DataOutputStream(outputBytes);
  
   try
   {
    // The value is stored as entered, in seconds; for example, 120 here means 120000 ms once
    // loaded.
    outputData.writeInt(Integer.parseInt(nameField.getString()));
   }
   catch(IOException ioe){ioe.printStackTrace();}   
 
   Alert alert = new Alert("Готово!");
   alert.setString("Время авто выключения сохранено!");
   
   try
   {
    // setRecord needs record 2 to exist already; if it does not, the exception switches the alert
    // to the failure message.
    settingsStore.setRecord(2, outputBytes.toByteArray(), 0, outputBytes.toByteArray().length);
   }
   catch(RecordStoreException rse)
   {
    alert = new Alert("Ошибка!");
    alert.setString("Время авто выключения не сохранено!");
   }
   
   
   try
   {
    settingsStore.closeRecordStore();
   }
   catch(RecordStoreException rse){}
   
   // The in-memory limit is updated even when the store write failed, so the new timeout applies
   // for this session either way.
   timeoutMillis=(Integer.parseInt(nameField.getString())*1000);
   
   alert.setTimeout(Alert.FOREVER);
   // The alert stays until dismissed and then returns to the list without a reload, because no
   // stored data changed.
   Display.getDisplay(PasswordsGuardian.getInstance()).setCurrent(alert, recordList);   
  }
  else
  if (c == searchCommand)
  {
   currentForm=new Form("Поиск");
   // Prefilled with the current search text, so clearing the field and confirming turns search
   // mode off.
   nameField=new TextField("Введите ключевое слово:", searchText, 255, TextField.ANY);
   currentForm.append(nameField);
   
   optionChoice=new ChoiceGroup(null, Choice.MULTIPLE);
   optionChoice.append("Сохранить результат", null);
   currentForm.append(optionChoice);
   
   currentForm.addCommand(backCommand);
   currentForm.addCommand(searchConfirmCommand);
   currentForm.setCommandListener(this);
   Display.getDisplay(PasswordsGuardian.getInstance()).setCurrent(currentForm);  
  }
  else
  if (c == searchConfirmCommand)
  {
   // The search applies at once, whether or not it is saved.
   searchText=nameField.getString();
   try
   {
    settingsStore=RecordStore.openRecordStore("Настройки программы", true);
   }
   catch(RecordStoreException rse){}      
   
   outputBytes= new ByteArrayOutputStream();
   outputData= new DataOutputStream(outputBytes);
  
   try
   {
    // Saving an empty string when the option is unchecked means the next start opens the normal
    // folder view.
    outputData.writeUTF(optionChoice.isSelected(0) ? nameField.getString() : "");
   }
   catch(IOException ioe){ioe.printStackTrace();}   
 
   try
   {
    // As with the timeout, this overwrites record 3 and fails silently if that record does not
    // exist.
    settingsStore.setRecord(3, outputBytes.toByteArray(), 0, outputBytes.toByteArray().length);
   }
   catch(RecordStoreException rse){}
   
   
   try
   {
    settingsStore.closeRecordStore();
   }
   catch(RecordStoreException rse){} 
   
   reloadList();
   Display.getDisplay(PasswordsGuardian.getInstance()).setCurrent(recordList);  
  }
 }
 
 /**
  * Performs a confirmed delete or reset, then always returns to the root folder view.
  */
 void applyPendingAction()
 {
  if(pendingAction.compareTo("удалить")==0)
  {
   // The id is captured before any store changes, while recordIds still matches the list rows.
   final int targetId=recordIds[recordList.getSelectedIndex()];
   
   if(recordList.getSelectedIndex()<(currentFolderId!=0 && searchText.compareTo("")==0 ? (folderCount+1) : folderCount))
   {
    try
    {
     folderStore=RecordStore.openRecordStore("PasswordsGuardianFolders", true);
    }
    catch(RecordStoreException rse){}      
    
    try
    {
     recordStore=RecordStore.openRecordStore("PasswordsGuardian", true);
    }
    catch(RecordStoreException rse){}      


    try
    {
     // The folder record is removed first; its children are then found by the parent id, which no
     // longer depends on the deleted record.
     folderStore.deleteRecord(targetId);
    }
    catch(RecordStoreException rse){}
   
    try
    {
     RecordEnumeration re1, re2;
     // These are the same filter that reloadList uses to list a folder's contents, so children of
     // the deleted folder are matched in both stores.
     RecordFilter rf1=new RecordPrefixFilter(targetId), rf2=new RecordPrefixFilter(targetId);
     re1=folderStore.enumerateRecords(rf1, null, false);
     re2=recordStore.enumerateRecords(rf2, null, false);
     
     // Deleting during enumeration is done through ids already handed out; a failure on one record
     // is skipped, and the loop moves on to the next.
     while (re1.hasNextElement())
     {
      try
      {
       folderStore.deleteRecord(re1.nextRecordId());
      }
      catch(RecordStoreException rse){}
     }     

     while (re2.hasNextElement())
     {
      try
      {
       recordStore.deleteRecord(re2.nextRecordId());
      }
      catch(RecordStoreException rse){}
     }     
     
    }
    catch(RecordStoreException rse){rse.printStackTrace();}     
   
    try
    {
     recordStore.closeRecordStore();
    }
    catch(RecordStoreException rse){}

    try
    {
     folderStore.closeRecordStore();
    }
    catch(RecordStoreException rse){}     
   } 
   else
   {
    try
    {
     recordStore=RecordStore.openRecordStore("PasswordsGuardian", true);
    }
    catch(RecordStoreException rse){}      
    
    try
    {
     // An entry has no children, so only its own record is deleted.
     recordStore.deleteRecord(targetId);
    }
    catch(RecordStoreException rse){}
    
    try
    {
     recordStore.closeRecordStore();
    }
    catch(RecordStoreException rse){}    
   } 
  } 
  else 
  if(pendingAction.compareTo("Сбросить")==0)
  {
   try
   {
    // Each store is deleted on its own, so a missing store does not stop the others from being
    // removed.
    RecordStore.deleteRecordStore("PasswordsGuardian");
   }
   catch(RecordStoreException rse){}

   try
   {
    RecordStore.deleteRecordStore("PasswordsGuardianFolders");
   }
   catch(RecordStoreException rse){}
   
   try
   {
    RecordStore.deleteRecordStore("Настройки программы");
   }
   catch(RecordStoreException rse){}

   // The in-memory timeout goes back to the default, to match the now empty settings store.
   timeoutMillis=60000;
  }
  
  // Set after either action, because the folder being viewed may have just been deleted.
  currentFolderId=0;
  reloadList();
  Display.getDisplay(PasswordsGuardian.getInstance()).setCurrent(recordList);  
  
 }
 
 /**
  * Rebuilds recordList and its parallel arrays from the stores, either as the contents of
  * currentFolderId or as a flat list of entries that match searchText.
  */
 void reloadList()
 {
  // Dropping the references to the old form and its fields lets them be collected; handlers create
  // fresh ones on demand.
  folderChoice=null;
  optionChoice=null;
  nameField=null;
  valueField=null;
  currentForm=null;
  
  // Removes rows from the front until none remain, so the list is empty before rows are appended
  // in step with rowIndex.
  while(recordList.size()>0)
   recordList.delete(0);
  
  DataInputStream inputData;
  ByteArrayInputStream inputBytes;
  rowIndex=0;
  
  // Records are stored as "parentId|name" (folders) or "parentId|name|value" (entries)
  if(searchText.compareTo("")==0)
  {
   try
   {
    // The icon is loaded fresh on each rebuild and released at the end; if it fails, folders are
    // listed without an icon.
    folderIcon=Image.createImage("/folder.png");
   }
   catch(IOException ioe){}
   
   try
   {
    folderStore=RecordStore.openRecordStore("PasswordsGuardianFolders", true);
   }
   catch(RecordStoreException rse){}      
  
   try
   {
    recordStore=RecordStore.openRecordStore("PasswordsGuardian", true);
   }
   catch(RecordStoreException rse){}      
   
   RecordEnumeration re1, re2;
   
   try
   {
    RecordComparator rc=new RecordNameComparator();
    RecordFilter rf1=new RecordPrefixFilter(currentFolderId), rf2=new RecordPrefixFilter(currentFolderId);
    // Both enumerations are filtered by the current folder and share a comparator, so folders and
    // entries each appear in that comparator's order.
    re1=folderStore.enumerateRecords(rf1, rc, false);
    re2=recordStore.enumerateRecords(rf2, rc, false);
   
    // numRecords is read up front to size the arrays before any rows are appended.
    folderCount=re1.numRecords();
    recordCount=re2.numRecords();
    totalCount=folderCount+recordCount;
   
    // Inside a folder, an extra leading "/" row shifts every index by one; for example, 2 folders
    // and 3 entries give arrays of 6, with entries at rows 3 to 5.
    if(currentFolderId!=0)
    {
     recordIds=new int[totalCount+1];
     recordValues=new String[totalCount+1];
     recordList.append("/", folderIcon);
     recordIds[0]=0;
     recordValues[0]="";
     rowIndex++;
    }
    else
    {
     recordIds=new int[totalCount];
     recordValues=new String[totalCount];
    }    
  
    if(folderCount>0)
    {
     byte[] record=null;
     String foundName=null;
    
     while (re1.hasNextElement())
     {
      // The id is stored at the row's own index, so recordIds[i] always matches row i.
      recordIds[rowIndex]=re1.nextRecordId();
      record=folderStore.getRecord(recordIds[rowIndex]);
      inputBytes = new ByteArrayInputStream(record);
      inputData = new DataInputStream(inputBytes);

      try
      {
       foundName=inputData.readUTF();
      }
      catch(IOException ioe){ioe.printStackTrace();}

      // A folder row shows everything after the first bar, so "0|Work" lists as Work.
      separatorIndex=foundName.indexOf("|");
      recordList.append(foundName.substring(separatorIndex+1), folderIcon);
      recordValues[rowIndex]="";
      rowIndex++;
     }
    }
   
    if(recordCount>0)
    {
     byte[] record=null;
     String foundName=null;
    
     while (re2.hasNextElement())
     {
      recordIds[rowIndex]=re2.nextRecordId();
      record=recordStore.getRecord(recordIds[rowIndex]);
      inputBytes = new ByteArrayInputStream(record);
      inputData = new DataInputStream(inputBytes);

      try
      {
       foundName=inputData.readUTF();
      }
      catch(IOException ioe){ioe.printStackTrace();}

      separatorIndex=foundName.indexOf("|");
      // The second bar ends the name; for example, "5|Mail|a|b" gives name Mail and value "a|b",
      // because the value runs to the end of the string.
      secondSeparatorIndex=foundName.indexOf("|", separatorIndex+1);

      recordList.append(foundName.substring(separatorIndex+1,secondSeparatorIndex), null);
      recordValues[rowIndex]=foundName.substring(secondSeparatorIndex+1);
      rowIndex++;
     }
    } 
   }
   catch(RecordStoreException rse){rse.printStackTrace();}
   
   try
   {
    recordStore.closeRecordStore();
   }
   catch(RecordStoreException rse){}

   try
   {
    folderStore.closeRecordStore();
   }
   catch(RecordStoreException rse){}    
  } 
  else
  {
   try
   {
    recordStore=RecordStore.openRecordStore("PasswordsGuardian", true);
   }
   catch(RecordStoreException rse){}      

   RecordEnumeration re;
   
   try
   {
    RecordComparator rc=new RecordNameComparator();
    RecordFilter rf=new RecordSubstringFilter(searchText);
    // Search mode lists entries only, across all folders, so folders and the "/" row are absent.
    re=recordStore.enumerateRecords(rf, rc, false);
    // With folderCount at 0, every boundary check treats each row as an entry, and the "/" guard
    // is off because searchText is not empty.
    folderCount=0;
    recordCount=re.numRecords();
    recordValues=new String[recordCount];
    recordIds=new int[recordCount];
   
    if(recordCount>0)
    {
     byte[] record=null;
     String foundName=null;
    
     while (re.hasNextElement())
     {
      recordIds[rowIndex]=re.nextRecordId();
      record=recordStore.getRecord(recordIds[rowIndex]);
      inputBytes = new ByteArrayInputStream(record);
      inputData = new DataInputStream(inputBytes);

      try
      {
       foundName=inputData.readUTF();
      }
      catch(IOException ioe){ioe.printStackTrace();}

      separatorIndex=foundName.indexOf("|");
      secondSeparatorIndex=foundName.indexOf("|", separatorIndex+1);
      recordList.append(foundName.substring(separatorIndex+1,secondSeparatorIndex), null);
      recordValues[rowIndex]=foundName.substring(secondSeparatorIndex+1);
      rowIndex++;
     }
    } 
   }
   catch(RecordStoreException rse){rse.printStackTrace();}

   try
   {
    recordStore.closeRecordStore();
   }
   catch(RecordStoreException rse){}   
  }
  // The icon is needed only while rows are appended; the List keeps the image it was given.
  folderIcon=null;
 }
 
 /**
  * Lets other screens return to the list as it was last built, without a reload.
  */
 public static void showMainScreen()
 {
  Display.getDisplay(PasswordsGuardian.getInstance()).setCurrent(recordList);
 }
 
 /**
  * For a new entry, the fields start empty and Save adds a record; otherwise they are prefilled
  * from the selected row and recordValues, and Save overwrites that row's record.
  */
 void showEntryForm(boolean newEntry)
 {
  if(newEntry)
  {
   currentForm=new Form("Новый вход");
   nameField=new TextField("Имя:", "", 255, TextField.ANY);
   valueField=new TextField("Значение:", "", 255, TextField.ANY);
  } 
  else
  {
   currentForm=new Form("Изменить запись");
   nameField=new TextField("Имя:", recordList.getString(recordList.getSelectedIndex()), 255, TextField.ANY);
   valueField=new TextField("Значение:", recordValues[recordList.getSelectedIndex()], 255, TextField.ANY);
  }    
  currentForm.append(nameField);
  currentForm.append(valueField);
  currentForm.addCommand(backCommand);
  
  // The attached save command decides which commandAction branch writes the data.
  if(newEntry)
  currentForm.addCommand(saveNewRecordCommand);
  else
  currentForm.addCommand(saveEditCommand);
  
  currentForm.setCommandListener(this);
  Display.getDisplay(PasswordsGuardian.getInstance()).setCurrent(currentForm);
 }
 
 /**
  * Same pattern as showEntryForm but with a name field only, since folder records carry no value.
  */
 void showFolderForm(boolean newForm)
 {
  if(newForm)
  {
   currentForm=new Form("Новая папка");
   nameField=new TextField("Назание папки:", "", 255, TextField.ANY);
  }  
  else
  {
   currentForm=new Form("Изменить папку");
   nameField=new TextField("Назание папки:", recordList.getString(recordList.getSelectedIndex()), 255, TextField.ANY);
  }  
  currentForm.append(nameField);
  currentForm.addCommand(backCommand);
  
  if(newForm)
  currentForm.addCommand(saveNewFolderCommand);
  else
  currentForm.addCommand(saveFolderCommand);
  
  currentForm.setCommandListener(this);
  Display.getDisplay(PasswordsGuardian.getInstance()).setCurrent(currentForm);
 }
 
 /**
  * Shows a Yes/No prompt; Yes runs applyPendingAction, and No rebuilds and returns to the list.
  */
 void showConfirmDialog(String confirmString)
 {
  currentForm=new Form("Внимание!");
  currentForm.append(confirmString);
  currentForm.addCommand(yesCommand);
  currentForm.addCommand(noCommand);
  currentForm.setCommandListener(this);
  Display.getDisplay(PasswordsGuardian.getInstance()).setCurrent(currentForm);
 }
}
