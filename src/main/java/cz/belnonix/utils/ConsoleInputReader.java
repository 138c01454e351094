/*
 * Reads user answers from standard input for console prompts: yes/no flags, strings, single
 * characters from an allowed set, and directory or file paths checked against existence and
 * content rules. Every read goes through one lazily created BufferedReader on System.in, and every
 * line read passes through testExit first, so typing "exit" or reaching end of input ends the
 * process. The path methods loop, printing a re-prompt after each rejected answer, until a path
 * passes; follow-up questions go through readBoolean and readCharacter. Callers print the first
 * prompt themselves.
 */
package cz.belnonix.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class ConsoleInputReader {

	private BufferedReader reader;
	/**
	 * Created on first use by getInstance so that all reads share one buffer over System.in; a
	 * second reader could swallow input already buffered by the first.
	 */
	private static ConsoleInputReader instance;

	private ConsoleInputReader() {
		reader = new BufferedReader(new InputStreamReader(System.in));
	}

	private static ConsoleInputReader getInstance() {
		if (instance == null) {
			instance = new ConsoleInputReader();
		}
		return instance;
	}

	private BufferedReader getReader() {
		return reader;
	}

	/**
	 * Null (end of input) and the exact, case-sensitive text "exit" both end the JVM with status
	 * 0, so code after this call never sees a null line.
	 */
	private static void testExit(String exit) {
		if (exit == null) {
			System.out.println("Invalid null input. Ending now...");
			System.exit(0);
		}
		if (exit.equals("exit")) {
			System.out.println("User wants to exit! Ending now...");
			System.exit(0);
		}
	}

	/**
	 * Loops until the line matches yesString or noString ignoring case, while an empty line
	 * returns defaultValue; e.g. with "c", "r" and true, the answer "x" prints the re-prompt
	 * "(c/r)  [c] :".
	 */
	public static boolean readBoolean(String yesString, String noString,
			boolean defaultValue) {
		try {
			while (true) {
				String bool = getInstance().getReader().readLine();
				testExit(bool);
				if (bool != null && !bool.isEmpty()) {
					if (bool.equalsIgnoreCase(yesString))
						return true;
					else if (bool.equalsIgnoreCase(noString))
						return false;
					System.out.print("Invalid input! Specify again please ("
							+ yesString + "/" + noString + ")  ["
							+ (defaultValue ? yesString : noString) + "] :");
				} else {
					return defaultValue;
				}
			}
		} catch (IOException e) {
			// I/O failures are rethrown unchecked so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}

	// (y/n)
	public static boolean readBoolean(boolean defaultValue) {
		// Single read with no retry: only "y" in any case gives true, any other non-empty text
		// gives false (so "yes" returns false), and an empty line returns defaultValue.
		try {
			String bool = getInstance().getReader().readLine();
			testExit(bool);
			if (bool != null && !bool.isEmpty()) {
				if (bool.equalsIgnoreCase("y"))
					return true;
				else
					return false;
			} else {
				return defaultValue;
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The line is returned as typed, spaces included; only an empty line falls back to
	 * defaultValue.
	 */
	public static String readString(String defaultValue) {
		try {
			String val = getInstance().getReader().readLine();
			testExit(val);
			if (val != null && !val.isEmpty())
				return val;
			else
				return defaultValue;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Answers that are not exactly one character become '\0' and fail the set check. The default
	 * is not added to the allowed set, so a default outside values forces a re-prompt.
	 */
	public static char readCharacter(char defaultValue, char... values) {
		try {
			Set<Character> availableVals = new HashSet<Character>();
			for (char availableVal : values) {
				availableVals.add(availableVal);
			}

			String input = getInstance().getReader().readLine();
			testExit(input);
			char val = '\0';
			if (input.equals(""))
				val = defaultValue;
			else if (input.length() == 1)
				val = input.charAt(0);
			System.out.println();

			// input cycle
			while (!availableVals.contains(val)) {
				System.out.print("Invalid character... ");

				input = getInstance().getReader().readLine();
				testExit(input);
				// Inside the loop an empty line no longer selects the default; it maps to '\0' and
				// is rejected like any other bad input.
				val = '\0';
				if (input.length() == 1)
					val = input.charAt(0);
				System.out.println();
			}
			return val;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * With canBeNull, an empty line returns null only when defaultValue is empty, because
	 * readString has already replaced an empty line with the default. An existing empty directory
	 * is always accepted; a non-empty one is handled by canHaveContent and offerToClearContent,
	 * and a missing one by mustExists and offerToCreate.
	 */
	public static File specifyDirAndValidate(String defaultValue, boolean mustExists, boolean offerToCreate,
			boolean canHaveContent, boolean offerToClearContent, boolean canBeNull) {
		while (true) {
			String filePath = readString(defaultValue);
			if (canBeNull) {
				if (filePath.equals("")) {
					return null;
				}
			}
			File file = new File(filePath);

			if (file.exists()) {
				if (file.isDirectory()) {
					boolean empty = file.listFiles().length == 0;
					if (empty)
						return file;
					else if (!canHaveContent && !offerToClearContent) {
						System.out.println("Directory '"
								+ file.getAbsolutePath() + "' contains some files.");
					}
					else if (!canHaveContent && offerToClearContent) {
						System.out.println("Directory '"
								+ file.getAbsolutePath() + "' contains some files.");
						System.out.print("Would you like to (r)especify directory or (d)elete the directory contents? [r]: ");
						// "r" or an empty line returns true, so respecifying is the default and
						// falls through to the re-prompt at the end of the loop.
						boolean resp = readBoolean("r","d",true);
						if(resp) {
							// respecify
						} else {
							// delete
							cleanDirectory(file);
							return file;
						}
					}
					else if (canHaveContent && !offerToClearContent) {
						return file;
					}
					else if (canHaveContent && offerToClearContent) {
						System.out.println("Directory '"
								+ file.getAbsolutePath() + "' contains some files.");
						System.out.print("Would you like to (r)especify directory, (k)eep files or (d)elete the directory contents? [r]: ");
						char choice = readCharacter('r','r','k','d');
						// 'r' only leaves the switch, so control reaches the re-prompt at the end
						// of the loop.
						switch(choice) {
							case 'r':
								// respecify
								break;
							case 'k':
								return file;
							case 'd':
								// delete
								cleanDirectory(file);
								return file;
						}
					}
				} else {
					System.out.println("'" + file.getAbsolutePath()
							+ "' is not a directory.");
				}
			} else {
				// With both flags false a missing path is returned unchanged; otherwise one of the
				// three branches below decides.
				if (mustExists || offerToCreate) {
					if (!mustExists && offerToCreate) {
						System.out.println("Directory '"
								+ file.getAbsolutePath() + "' does not exist.");
						System.out.print("Do you want to (c)reate it, (u)se nonexistent directory of (r)especify? [c]: ");
						// Choosing 'u' returns a directory that still does not exist.
						char choice = readCharacter('c','c','r','u');
						switch(choice) {
							case 'c':
								// create
								file.mkdirs();
								return file;
							case 'r':
								// respecify
								break;
							case 'u':
								// use nonexistent
								return file;
						}
					} else if (mustExists && offerToCreate) {
						System.out.println("Directory '"
								+ file.getAbsolutePath() + "' does not exist.");
						System.out.print("Do you want to (c)reate it or (r)especify path? [c]: ");
						boolean resp = readBoolean("c","r",true);
						if (resp) {
							// create
							file.mkdirs();
							return file;
						} else {
							// respecify
						}
					} else if (mustExists && !offerToCreate) {
						System.out.println("Directory '"
								+ file.getAbsolutePath() + "' does not exist.");
					}
				} else { // !mustExists && !offerToCreate
					return file;
				}
			}
			// Reached after every rejected answer, including paths that are not directories and
			// refused choices.
			System.out.print("Specify dir path [" + defaultValue + "]: ");
		}
	}

	public static File specifyFileByExtensionAndValidate(String defaultValue, String extension, boolean mustExists, boolean offerToCreate) {
		while (true){
			File file = new File(readString(defaultValue));

			// The extension is checked on the name only and case-sensitively, so "data.CSV" fails
			// for ".csv"; a null from validateExistence means ask again.
			if (file.getName().endsWith(extension)) {
				file = validateExistence(file, mustExists, offerToCreate);
				if(file != null)
					return file;

				System.out.print("Specify '" + extension +  "' file [" + defaultValue + "]: ");
			} else {
				System.out.println("File '" + file.getAbsolutePath() + "' is not type of " + extension);
				System.out.print("Specify '" + extension +  "' file [" + defaultValue + "]: ");
			}
		}
	}

	public static File specifyFilePathAndValidate(String defaultValue, String fileName, boolean mustExists, boolean offerToCreate) {
		while (true) {

			String selectedPath = readString(defaultValue);

			File file;
			// An empty answer (or the default typed out) uses defaultValue as the whole file path;
			// any other answer is taken as a directory and fileName is appended, e.g. "out" with
			// "a.txt" gives out/a.txt.
			if (defaultValue.equals(selectedPath)) {
				file = new File(defaultValue);
			} else {
				file = Paths.get(selectedPath, fileName).toFile();
			}

			file = validateExistence(file, mustExists, offerToCreate);
			if(file != null)
				return file;

			System.out.print("Specify file path [" + defaultValue + "]: ");
		}
	}

	public static File specifyFileAndValidate(String defaultValue, boolean mustExists, boolean offerToCreate) {
		while (true) {
			File file = new File(readString(defaultValue));

			file = validateExistence(file, mustExists, offerToCreate);
			if(file != null)
				return file;

			System.out.print("Specify file path [" + defaultValue + "]: ");
		}
	}

	/**
	 * Returns the accepted file, or null to make the caller re-prompt. Missing files follow the
	 * same mustExists and offerToCreate rules as directories; parent directories are made first so
	 * that createNewFile has somewhere to write.
	 */
	private static File validateExistence(File file, boolean mustExists, boolean offerToCreate) {
		try {
			if (file.exists()) {
				if (file.isFile())
					return file;
				else {
					System.out.println("'" + file.getAbsolutePath()
							+ "' is not a file.");
				}
			} else {
				if (mustExists || offerToCreate) {
					if (!mustExists && offerToCreate) {
						System.out.println("File '" + file.getAbsolutePath()
								+ "' does not exist.");
						System.out.print("Do you want to (c)reate it, (u)se nonexistent file of (r)especify? [c]: ");
						char choice = readCharacter('c','c','r','u');
						switch(choice) {
							case 'c':
								// create
								if (file.getParentFile() != null)
									file.getParentFile().mkdirs();
								file.createNewFile();
								return file;
							case 'r':
								// respecify
								break;
							case 'u':
								// use nonexistent
								return file;
						}
					} else if (mustExists && offerToCreate) {
						System.out.println("File '" + file.getAbsolutePath()
								+ "' does not exist.");
						System.out.print("Do you want to (c)reate it or (r)especify path? [c]: ");
						boolean resp = readBoolean("c","r",true);
						if (resp) {
							// create
							if (file.getParentFile() != null)
								file.getParentFile().mkdirs();
							file.createNewFile();
							return file;
						} else {
							// respecify
						}
					} else if (mustExists
							&& !offerToCreate) {
						System.out.println("File '" + file.getAbsolutePath()
								+ "' does not exist.");
					}
				} else { // !mustExists && !offerToCreate
					return file;
				}
			}

			// Null covers a non-file, a respecify choice and a missing file that must exist
			// without being created.
			return null;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Adds File.separator at the end of folder name if missing
	 */
	public static String addEndSlashIfMissing(String folderName) {
		if (!folderName.endsWith(File.separator))
			folderName += File.separator;
		return folderName;
	}

	/**
	 * Deletes everything inside dir but keeps dir itself; I/O failures become a RuntimeException.
	 */
	public static void cleanDirectory(File dir) {
		try {
			System.out.print("Cleaning content of directory " + dir.getAbsolutePath() + " ...");
			FileUtils.cleanDirectory(dir);
			System.out.println(" DONE!");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static String specifyPathOfFile(String fileName) {
		while (true) {
			// The default is empty, so an empty answer resolves fileName against the working
			// directory; the loop repeats until the path is an existing, readable regular file.
			File file = Paths.get(ConsoleInputReader.readString(""), fileName).toFile();

			if (!file.exists() || !file.isFile()) {
				System.out.println("File '"
						+ file.getPath()
						+ "' does not exist or is not a file. Specify another file.");
				continue;
			}
			if (!file.canRead()) {
				System.out.println("File '"
						+ file.getPath()
						+ "' is not readable. Specify another file.");
				continue;
			} else {
				return file.getAbsolutePath();
			}
		}
	}

	/**
	 * Replaces Windows back slashes \ for slashes /
	 */
	public static String correctPathSlash(String absolutePath) {
		// Every backslash is replaced, e.g. C:\data\a.txt becomes C:/data/a.txt.
		return absolutePath.replace('\\', '/');
	}
}
