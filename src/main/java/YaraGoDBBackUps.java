/*
 * Takes a MySQL schema backup by running mysqldump as a child process and writes it to a
 * timestamped .sql file in a given folder. main copies six positional arguments into static
 * fields, then calls run once. run builds the output path from those fields and passes it to
 * doGetDatabaseBackup, which also reads the OS identifier field to choose the mysqldump command.
 * The fields must be set before run is called.
 */
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.TimerTask;

public class YaraGoDBBackUps extends TimerTask{
	/**
	 * These static fields are shared by run and doGetDatabaseBackup. They stay empty until main
	 * fills them.
	 */
	private static String globalFolderName = "";
	private static String globalSchemaName = "";
	private static String globalDbIP = "";
	private static String globalUsername = "";
	private static String globalPassword = "";
	private static String globalOsIdentifier = "";
	
	/**
	 * Arguments are expected in this order: folder, schema, host, user, password, OS identifier.
	 * Fewer than six throws ArrayIndexOutOfBoundsException before any backup starts.
	 */
	public static void main(String[] args) {
		YaraGoDBBackUps yGoDBBackups = new YaraGoDBBackUps();
		
		globalFolderName = args[0];
		globalSchemaName = args[1];
		globalDbIP = args[2];
		globalUsername = args[3];
		globalPassword = args[4];
		globalOsIdentifier = args[5];
		
		// run is called directly on the main thread, once, not scheduled on a Timer.
		yGoDBBackups.run();
	}

	/**
	 * Returns one of two messages. Success requires a completed mysqldump with exit code 0.
	 */
	public static String doGetDatabaseBackup(String dbIp, String schemaName, String username, String password, String outputFile) {
		String msg = "Could not take mysql backup";
	    try {
	    	
	    	String[] executeCmd = {};
	    	
	    	// Any identifier other than "WIN" or "UBU" leaves the command empty, so exec throws
	    	// IndexOutOfBoundsException, the Throwable catch absorbs it, and the failure message is
	    	// returned.
	    	if(globalOsIdentifier.equals ("WIN")) {
	    		// The port is fixed at 3306, and -r writes the dump to outputFile. The password is
	    		// joined to -p with no space.
	    		executeCmd = new String[] {"C:\\Program Files\\MySQL\\MySQL Server 5.6\\bin\\mysqldump", "-u", username, "-p" + password, "--add-drop-database", "--databases", schemaName, "-h", dbIp, "-P", "3306", "--routines", "-r", outputFile};
	    	}else if(globalOsIdentifier.equals ("UBU")) {
	    		executeCmd = new String[] {"mysqldump", "-u", username, "-p" + password, "--add-drop-database", "--databases", schemaName, "-h", dbIp, "-P", "3306", "--routines", "-r", outputFile};    		
	    	}

	        // the password is masked so it does not end up in the log
	        System.out.println("Backup Command = " + String.join(" ", executeCmd).replace(" -p" + password, " -p****"));

	        final Process runtimeProcess = Runtime.getRuntime().exec(executeCmd);
	        int processComplete = runtimeProcess.waitFor();

	        // Any nonzero exit code from mysqldump counts as failure.
	        if (processComplete == 0) {
	            msg = "Backup taken successfully";
	        } else {
	            msg = "Could not take mysql backup";
	        }
		} catch (IOException ex) {
			System.out.println("@@IOException occurred while generating the DB Backup file");
			msg = "Could not take mysql backup";
		} catch (InterruptedException ex) {
			System.out.println("@@InterruptedException occurred while generating the DB Backup file");
			msg = "Could not take mysql backup";
		} catch (Throwable ex) {
			// any other failure keeps the current message
		}
	
	    return msg;
	}

	@Override
	public void run() {
		
		String folderPath = globalFolderName + "/";
        File persistLocationFile = new File(folderPath);
        // For example, folder "bak", schema "shop" and time 12345 give "bak/shop_12345.sql". The
        // millisecond stamp keeps later runs from overwriting each other.
        File backupFile = new File(folderPath + globalSchemaName + "_" + new Date().getTime()  + ".sql");
        String msg = "";
        // If the folder does not exist, no backup is attempted and nothing is printed.
        if(persistLocationFile.exists()){
        	msg = doGetDatabaseBackup(globalDbIP, globalSchemaName, globalUsername, globalPassword, backupFile.getPath());
        	System.out.println("@@Msg = " + msg);
        }

	}
}
