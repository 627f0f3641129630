/*
 * Boots the SWT desktop application. main records whether any command-line argument turns WebKit
 * off, then constructs Main, and the constructor does the rest. It creates the Display, loads the
 * icon set, and picks a backup file filter and a main window by Kind.softwareKind. It then runs
 * the event loop until the main shell is disposed. Backup loading runs on a worker thread that
 * reports into a LoadingDialog and passes window updates back through asyncExec. Errors go to
 * runCrashReporter, and every dialogIt overload funnels into one builder of small modal message or
 * progress dialogs.
 */
import java.io.File;
import java.io.PrintWriter;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class Main {


	/**
	 * Created first in the constructor; the worker thread, the crash reporter and the menu
	 * listeners all post work to this display.
	 */
	Display display;
	/**
	 * Chosen by Kind.softwareKind in the constructor and shared with the worker thread, which sets
	 * it to null when loading runs out of memory.
	 */
	Splitter mainWindow;
	
	/**
	 * Loaded once in the constructor before any window is built; dialogIt applies this same array
	 * to every dialog it creates.
	 */
	static Image[] icons;

	public static final boolean DEBUG = false;
	public static final boolean DEBUG_FILE = false;

	/**
	 * Cleared by check_webkit before construction, so any code that reads it afterwards sees the
	 * final value.
	 */
	public static boolean USE_WEBKIT = true;

	public static final boolean CLEAR_DATA = false;

	public static final boolean SYNC_MOTION = false;

	/**
	 * Created lazily by the first dialogIt call and then reused by every later dialog, at 14
	 * points on Mac and 10 points elsewhere.
	 */
	private static Font helvBold;


	
	 /**
	  * Opens a lone shell holding a WebKit Browser and runs its own event loop. If the Browser
	  * can't be created, the SWTError is printed and the display is disposed before any shell
	  * opens.
	  */
	 public static void main2(String[] args) {
	        Display display = new Display();
	        Shell shell = new Shell(display);
	        shell.setLayout(new FillLayout());
	        shell.setText("WebKit");

	        Browser browser;
	        try {
	            browser = new Browser(shell, SWT.WEBKIT);
	        } catch (SWTError e) {
	            System.out.println("Could not instantiate Browser: " + e.getMessage());
	            display.dispose();
	            return;
	        }
	        shell.open();

	        browser.setUrl("http://webkit.org");

	        while (!shell.isDisposed()) {
	            if (!display.readAndDispatch()) {
					display.sleep();
				}
	        }
	        display.dispose();
	    }

	
	
	/**
	 * Only the argument count matters, not the content: one argument of any value prints "Not
	 * using webkit: 1" and turns WebKit off.
	 */
	public static void check_webkit(String[] args) {
		if (args.length > 0) {
			System.out.println("Not using webkit: " + args.length);
			USE_WEBKIT = false;			
		}		
	}
	

	public static void setup_logfiles() {
	}
	
	/**
	 * Writes the OS, Java runtime, class path, thread, memory figures, library path and each
	 * argument to standard output, one item per line.
	 */
	public static void print_system_information(String[] args) {


		System.out.println("Running on " + System.getProperty("os.name")
				+ " " + System.getProperty("os.version") + " "
				+ System.getProperty("os.arch") + " -- " + "Java version "
				+ System.getProperty("java.version"));

		System.out.println(System.getProperty("java.home"));
		System.out.print("Class path: ");
		System.out.println(System.getProperty("java.class.path"));

		Thread t = Thread.currentThread();
		System.out.println("mainthread: " + t.getName() + " " + t.getId() + " "
				+ t);

		System.out.println("Using webkit: " + USE_WEBKIT);

		for (String arg : args) {
			System.out.println(arg);
		}

		System.out.println("Total JVM memory upon launch: "
				+ Runtime.getRuntime().totalMemory()
				+ "\nMaximum JVM memory: " + Runtime.getRuntime().maxMemory());


		System.out.println(Util.getVersionString());

		System.out
				.println("java.library.path: "
						+ System.getProperty("java.library.path"));
		System.out.println("sun.arch.data.model: "
				+ System.getProperty("sun.arch.data.model"));

	}

	/**
	 * The hook also runs when System.exit is called elsewhere in this class, so buffered output is
	 * flushed on those exits too.
	 */
	public static void flush_log_on_shutdown() {
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				System.out.println("Shut down hook");
				System.out.flush();
			}
		});

		 System.out.println("Shutdown hook attached");
	}

	/**
	 * The WebKit flag is set before construction so the constructor sees it. The constructor runs
	 * the whole application, so main returns only after the main shell closes. Anything escaping
	 * construction is printed rather than shown, since the display may not exist.
	 */
	public static void main(String[] args) {
		check_webkit(args);
		setup_logfiles();

		try {
			new Main();
		} catch (Throwable t) {
			System.out.println("crash during main construction " + t);
			t.printStackTrace();
		}

	}

	
	/**
	 * Builds the UI and runs it to completion. The worker thread must start only after the
	 * LoadingDialog and main window exist, and preferences are saved only after the event loop
	 * ends.
	 */
	public Main() {
		
		try {
			display = new Display();				
		} catch (UnsatisfiedLinkError swtLibError) {
			System.out.println("unsatisfied link error: " + swtLibError);
			System.exit(0);
		}
		
		// Called outside any try; an unknown kind makes getIcons throw, and that propagates up to
		// the catch in main.
		icons = getIcons(display);
		
		PDB pdb_temp = null;
		BackupFileFilter fileFilter_temp = null;
		
		// VOICEMAIL and the default case build one object that serves as both the filter and the
		// PDB. TMATTACH, SCAVENGER, ADDRESSBOOK and WHATSAPP get a filter only, so pdb stays null
		// and the worker skips every PDB step.
		try {
			switch (Kind.softwareKind) {
			case VOICEMAIL:
				fileFilter_temp = new PDBVM();
				pdb_temp = (PDB) fileFilter_temp;
				break;
			case TMATTACH:
			case SCAVENGER:
				fileFilter_temp = new ScavengerFileFilter();
				break;
			case ADDRESSBOOK:
				fileFilter_temp = new ScavengerFileFilter();

				break;
			case WHATSAPP:
				fileFilter_temp = new WhatsAppFileFilter();
				pdb_temp = null;
				break;
			default:
				fileFilter_temp = new PDB();
				pdb_temp = (PDB) fileFilter_temp;
				break;
			}
		} catch (Exception t) {
			// With keepGoing false, the crash dialog is shown on this thread and the process exits
			// once it closes.
			runCrashReporter(display, t, false);
		}
		
	
		
		// Copied into finals so the anonymous Runnables below can capture them.
		final PDB pdb = pdb_temp;

		final BackupFileFilter fileFilter = fileFilter_temp;

		if (fileFilter == null) {
			runCrashReporter(display, new Exception("Unexpected null file filter"), false);
		}

		try {
			switch (Kind.softwareKind) {
			case VOICEMAIL:
				// VOICEMAIL, TEXTMESSAGE and the four scavenger-style kinds each get their own
				// window class.
				mainWindow = new SplitterVM(display);
				break;
			case TEXTMESSAGE:
				mainWindow = new Splitter(display);
				break;
			case TMATTACH:
			case SCAVENGER:
			case ADDRESSBOOK:
			case WHATSAPP:
				mainWindow = new ScavengerUI(display);
				break;
			case CLEANER:
				break;
			case REPAIR:
				break;
			case BATTERY:
				break;
			default:
				break;
			}

			// Shown before the worker starts so BackupLoader and the cleanup runner can append
			// progress to it.
			final LoadingDialog loadedBackups = new LoadingDialog(display);
			loadedBackups.show();

			final BackupLoader loader = new BackupLoader(loadedBackups);

			final Shell shell = mainWindow.getShell();

			setup_osx_listeners(display, mainWindow);

			// Runs in this order: optional one-time database cleanup, backup loading, pushing the
			// PDB and device info into the window, progress updates, then a queued refresh and
			// show on the display thread.
			Thread workThread = new Thread(new Runnable() {
				public void run() {
					boolean loadedLib = false;
					try {

						// Runs only when a PDB exists and the marker file is absent. The runner
						// writes that marker, so later launches skip this step.
						if (pdb != null && !new File(PDB.decipherAppDir, "cleanupdtm.dat").exists()) {
							nastyDBCleanup40Runner(loadedBackups, pdb);
						}
						loader.loadBackups(fileFilter);
						// Set only after loadBackups returns, so the finally block queues the
						// suggestion only after a successful load.
						loadedLib = true;

						if (pdb != null) {
							mainWindow.updateWithPDB(pdb);
						}

						mainWindow.updateWithDeviceInfo(fileFilter);

						LoadingDialog.appendProgress(3);

						LoadingDialog.appendProgress(3);

						// refreshAllFromPDB touches widgets, so it must run on the display thread.
						// Its checked exceptions are wrapped because Runnable.run can't throw
						// them.
						Main.this.display.asyncExec(new Runnable() {
							public void run() {
								try {
									mainWindow.refreshAllFromPDB();
								} catch (Exception e) {
									throw new RuntimeException(e);
								}
							}
						});

						loadedBackups.appendText("Done.");
						loadedBackups.jumpToDone();

						// Queued after the refresh, so the window is shown only after its contents
						// are refreshed; any failure goes to the crash dialog without ending the
						// process.
						Main.this.display.asyncExec(new Runnable() {
							public void run() {

								try {

									mainWindow.show();

								} catch (Throwable t) {

									runCrashReporter(display, t);
								}

							}
						});

					} catch (Throwable t) {
						if (t instanceof OutOfMemoryError) {
							// Dropping the only reference to the main window lets it be collected
							// before the crash dialog builds its widgets.
							mainWindow = null;
						}

						// The one-argument overload posts the crash dialog through asyncExec, so
						// it is built on the display thread even though this code runs on the
						// worker.
						runCrashReporter(display, t);

						return;
					}
					finally {

						// finally also runs after the return above, but loadedLib is still false
						// if loading failed.
						if (loadedLib) {
							mainWindow.getShell().getDisplay()
									.asyncExec(new Runnable() {
										public void run() {
											try {
												// The user may have closed the main window before
												// this Runnable reaches the event loop.
												if (!mainWindow.getShell()
														.isDisposed())
													Util.doLikeSuggest();
											} catch (Throwable t) {

												runCrashReporter(display, t);
											}

										}

									});
						}
					}
				}
			});

			// Runs on the display thread before the worker starts, with the main window's shell as
			// its parent.
			Util.doUpdateCheck(false, false, mainWindow.getShell());

			workThread.start();

			// Runnables queued by the worker through asyncExec run inside readAndDispatch in this
			// loop.
			while (!shell.isDisposed()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}

		} catch (Throwable t) {
			System.out.println("caught in main loop: " + t);
			t.printStackTrace();

			runCrashReporter(display, t);
		}

		// Reached whether the loop ended normally or threw, so preferences are saved in both
		// cases.
		try {
			Preferences.savePreferencesInfo();
		} catch (Throwable t) {
			System.out.println("caught for main preference save: " + t);
			t.printStackTrace();

			runCrashReporter(display, t);
		}

		display.dispose();
	}

	/**
	 * Defaults keepGoing to true, so the crash dialog is queued and the application keeps running.
	 */
	public static void runCrashReporter(Display display, final Throwable t) {
		runCrashReporter(display, t, true);
	}

	/**
	 * With keepGoing true, the dialog is posted to the display thread and a nested event loop runs
	 * until it closes, then control returns to the outer loop. With keepGoing false, the dialog is
	 * built on the calling thread, which SWT requires to be the display thread, and the process
	 * exits after it closes.
	 */
	public static void runCrashReporter(Display display,
			final Throwable t, boolean keepGoing) {
		if (keepGoing) {
			display.asyncExec(new Runnable() {
				public void run() {

					CrashReporter cr = new CrashReporter(display, t);

					cr.show();

					Shell newShell = cr.getShell();

					while (!newShell.isDisposed()) {
						if (!display.readAndDispatch()) {
							display.sleep();
						}

					}
				}

			});
		} else {
			CrashReporter cr = new CrashReporter(display, t);

			cr.show();

			Shell newShell = cr.getShell();

			while (!newShell.isDisposed()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}

			}
			System.exit(0);
		}

	}

	/**
	 * Only on Mac, wires the application menu's Quit, About and Preferences items. The enhancer's
	 * name is picked by Kind.softwareKind, with other kinds using Util.getProductName().
	 */
	public static void setup_osx_listeners(Display display, Splitter mainWindow) {
		// install menu handlers
		if (Util.isMac()) {

			Listener myQuitListener = new Listener() {
				// Quit saves preferences and exits directly, so the display is never disposed on
				// this path.
				public void handleEvent(Event event) {
					Preferences.savePreferencesInfo();
					System.exit(0);
				}
			};

			Listener myAboutListener = new Listener() {
				public void handleEvent(Event event) {
					Main.about(display);
				}
			};

			Listener myPreferencesListener = new Listener() {
				public void handleEvent(Event event) {
					Main.preferences(display, mainWindow);
				}
			};

			CocoaUIEnhancer enhancer;

			switch (Kind.softwareKind) {
			case VOICEMAIL:
				enhancer = new CocoaUIEnhancer(
						"Acme VoiceMail");
				break;
			case SCAVENGER:
				enhancer = new CocoaUIEnhancer("Acme BackupBrowser");
				break;
			case ADDRESSBOOK:
				enhancer = new CocoaUIEnhancer(Util.getProductName());
			default:
				enhancer = new CocoaUIEnhancer(Util.getProductName());
				break;
			}

			enhancer.hookApplicationMenu(display, myQuitListener,
					myAboutListener, myPreferencesListener);
		}
	}

	/**
	 * System.exit does not return, so the return statement is never reached.
	 */
	public boolean quit() {
		System.exit(0);
		return true;
	}

	/**
	 * The main window handles the request when it returns true. With no window, or a false result,
	 * a notice dialog with no parent is shown instead.
	 */
	public static void preferences(Display display, Splitter mainWindow) {
		boolean didPref = false;

		if (mainWindow != null) {
			didPref = mainWindow.triggerPreferences();
		}

		if (!didPref) {
			dialogIt("There are currently no preferences!", "Preferences",
					display, null);
		}
	}

	/**
	 * Searches only the direct children of the shell. A dialogIt shell built with loading true
	 * yields its bar; one built without loading yields null.
	 */
	public static ProgressBar fetchPBFromLoading(Shell loading) {
		Control[] children = loading.getChildren();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof ProgressBar) {
				return (ProgressBar) children[i];
			}
		}
		return null;
	}

	/**
	 * Every dialogIt shell has exactly one Text among its direct children, so this returns the
	 * message field of any such shell.
	 */
	public static Text fetchTextFromLoading(Shell loading) {
		Control[] children = loading.getChildren();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof Text) {
				return (Text) children[i];
			}
		}
		return null;

	}

	public static Shell dialogIt(String msgtext, String title, Display theDisplay,
			Shell parent) {
		return dialogIt(msgtext, title, theDisplay, null, parent);
	}

	/**
	 * Called by the dialog's OK button after the dialog has been closed, and by the help button.
	 */
	public interface DialogResponder {
		public void okPressed();
	}

	public static Shell dialogIt(String msgtext, String title, Display theDisplay,
			DialogResponder dr, Shell parent) {
		return dialogIt(msgtext, title, theDisplay, dr, parent, false, false);
	}

	public static Shell dialogIt(String msgtext, String title, Display theDisplay,
			DialogResponder okResponder, DialogResponder helpResponder, Shell parent) {
		return dialogIt(msgtext, title, theDisplay, okResponder, parent, false, false, 0, 0, helpResponder);
	}
	
	public static Shell dialogIt(String msgtext, String title, Display theDisplay,
			DialogResponder dr, Shell parent, boolean loading,
			boolean indeterminateLoading) {
		return dialogIt(msgtext, title, theDisplay, dr, parent, loading,
				indeterminateLoading, 0, 0);
	}

	public static Shell dialogIt(String msgtext, String title, Display theDisplay,
			DialogResponder dr, Shell parent, boolean loading,
			boolean indeterminateLoading, int widthHint, int heightHint) {
		return dialogIt(msgtext, title, theDisplay, dr, parent, loading,
				indeterminateLoading, widthHint, heightHint, null);
	}

	/**
	 * Builds a two-column grid: an empty spacer row, then the icon and message each spanning two
	 * rows, then either a progress bar or the buttons. The shell is opened and returned without
	 * blocking, so a loading dialog must be closed by the caller.
	 */
	public static Shell dialogIt(String msgtext, String title, Display theDisplay,
			final DialogResponder dr, Shell parent, boolean loading,
			boolean indeterminateLoading, int widthHint, int heightHint, final DialogResponder helpButton) {

		// At least one of theDisplay and parent must be non-null; with both null,
		// parent.getDisplay() throws.
		if (theDisplay == null) {
			theDisplay = parent.getDisplay();
		}

		if (theDisplay == null) {
			System.out.println("display is null! " + parent);
			throw new RuntimeException("theDisplay is still null! parent:"
					+ parent);
		}

		// Default size is 350 wide by 200 on Mac or 250 elsewhere, with the position chosen by
		// Util relative to the parent.
		Rectangle clientConstraints = Util.calculateWindowLocation(parent,
				theDisplay, 350, Util.isMac() ? 200 : 250);

		final Shell dialog;

		if (parent == null) {
			dialog = new Shell(theDisplay, SWT.TITLE | SWT.BORDER | SWT.PRIMARY_MODAL);
		} else {
			dialog = new Shell(parent, SWT.TITLE | SWT.BORDER | SWT.PRIMARY_MODAL);
		}
		dialog.setText(title);
		dialog.setSize(clientConstraints.width, clientConstraints.height);

		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;

		dialog.setLayout(gridLayout);

		dialog.setImages(icons);

		int justification = SWT.LEFT;

		GridData gridData;

		// Empty label spanning both columns, used as a top spacer row.
		Label separator = new Label(dialog, SWT.NONE);

		gridData = new GridData();
		gridData.horizontalSpan = 2;
		separator.setLayoutData(gridData);

		Label label = new Label(dialog, SWT.NONE);
		// Kinds without a case get a label with no image, but it still fills its grid cell.
		switch (Kind.softwareKind) {
		case VOICEMAIL:
			label.setImage(Util.loadImage(theDisplay,
					"res/dialog_icon_vm.png"));
			break;
		case TMATTACH:
		case TEXTMESSAGE:
			label.setImage(Util.loadImage(theDisplay,
					"res/dialog_icon.png"));
			break;
		case SCAVENGER:
			label.setImage(Util.loadImage(theDisplay,
					"res/dialog_icon_bb.png"));
			break;
		case ADDRESSBOOK:
			label.setImage(Util.loadImage(theDisplay,
					"res/dialog_icon_cb.png"));
			break;
		case WHATSAPP:
			label.setImage(Util.loadImage(theDisplay,
					"res/dialog_icon_wa.png"));
			break;
		default:
			break;
		}

		gridData = new GridData();

		gridData.verticalAlignment = SWT.BEGINNING;

		gridData.grabExcessVerticalSpace = true;
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = SWT.FILL;
		gridData.horizontalSpan = 1;
		gridData.verticalSpan = 2;
		gridData.minimumWidth = 75;

		label.setLayoutData(gridData);

		// Read-only and wrapping; the background is set to the widget background so the text reads
		// as a label.
		final Text text = new Text(dialog, SWT.H_SCROLL
				| SWT.WRAP | SWT.READ_ONLY | justification);
		text.append(msgtext);

		if (helvBold == null) {
			if (Util.isMac()) {
				helvBold = new Font(theDisplay,
						"Helvetica", 14, SWT.BOLD);
			} else {
				helvBold = new Font(theDisplay,
						"Helvetica", 10, SWT.BOLD);
			}

		}
		text.setFont(helvBold);
		gridData = new GridData();

		gridData.verticalAlignment = SWT.FILL;
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalAlignment = SWT.FILL;
		gridData.horizontalSpan = 1;
		gridData.verticalSpan = 2;
		gridData.grabExcessHorizontalSpace = true;

		text.setLayoutData(gridData);
		text.setBackground(theDisplay.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));

		// A loading dialog gets no buttons at all, so the user can't dismiss it. The INDETERMINATE
		// style animates without a value.
		if (loading) {
			ProgressBar pb = new ProgressBar(dialog, indeterminateLoading ? SWT.INDETERMINATE : SWT.NONE);
			
			GridData gridDataPB = new GridData();
			gridDataPB.grabExcessHorizontalSpace = true;
			gridDataPB.horizontalAlignment = SWT.FILL;
			gridDataPB.horizontalSpan = 2;
			pb.setLayoutData(gridDataPB);

		} else {
			Button b = new Button(dialog, SWT.PUSH);
			b.setText("    Ok    ");

			b.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// The dialog closes before the callback runs, so the responder can open
					// another dialog without stacking the two.
					dialog.close();

					if (dr != null) {
						dr.okPressed();
					}
				}
			});

			b.forceFocus();

			GridData gridDataB = new GridData();

			// With a help button, OK fills the first column and help sits at the end of the
			// second. Without one, OK spans both columns and is aligned right.
			gridDataB.horizontalSpan = 1;
			if(helpButton != null) {
				gridDataB.horizontalAlignment  = SWT.FILL;
			} else {
				gridDataB.horizontalSpan = 2;
				gridDataB.horizontalAlignment  = SWT.RIGHT;
			}
			
			b.setLayoutData(gridDataB);
			if(helpButton != null) {
				Button help = new Button(dialog, SWT.PUSH);
				help.setText("  More about Activations  ");
				
				help.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						helpButton.okPressed();
					}
				});
				
				GridData gridDataH = new GridData();
				gridDataH.horizontalAlignment = GridData.END;
				gridDataH.horizontalSpan = 1;
				help.setLayoutData(gridDataH);
			}

		}
		

		
		// pack lays out the children, but the size is overridden next. heightHint counts only when
		// widthHint is nonzero: widthHint 0 with heightHint 300 still gives the default size.
		dialog.pack();

		if (widthHint == 0) {
			dialog.setSize(clientConstraints.width, clientConstraints.height);

		} else {
			dialog.setSize(widthHint, heightHint);
		}

		dialog.setLocation(clientConstraints.x, clientConstraints.y);

		// An SWTException from open is printed, and the shell is still returned to the caller.
		try {
		dialog.open();
		} catch (SWTException swte) {
			System.out.println(swte);
			swte.printStackTrace();
		}

		return dialog;
	}

	/**
	 * Only the text differs by kind. The dialog has no parent, so its position is computed from
	 * the display alone.
	 */
	public static void about(Display display) {
		switch (Kind.softwareKind) {
		case VOICEMAIL:
			dialogIt(
					"Acme VoiceMail"
							+ "\n"
							+ "Copyright 2015 Sample Works Co."
							+ "\n"
							+ "http://tools.example", "About",
					display, null);
			break;
		case SCAVENGER:
			dialogIt(
					"Acme BackupBrowser"
							+ "\n"
							+ "Copyright 2015 Sample Works Co."
							+ "\n"
							+ "http://tools.example", "About",
					display, null);
			break;
		case ADDRESSBOOK:
			dialogIt(
					"Acme Contact Browser"	+ "\n"
							+ "Copyright 2015 Sample Works Co."	+ "\n"
							+ "http://tools.example", "About",
					display, null);
			break;
		case WHATSAPP:
			dialogIt(
					"Acme WhatsApp"	+ "\n"
							+ "Copyright 2015 Sample Works Co."	+ "\n"
							+ "http://tools.example", "About",
					display, null);
			break;
		case TEXTMESSAGE:
			dialogIt(
					"Acme TextMessage"					 + "\n"
							+ "Copyright 2015 Sample Works Co." + "\n"
							+ "http://tools.example", "About",
					display, null);
			break;
		case CLEANER:
			dialogIt(
					"Copyright 2015 Sample Works Co." + "\n"
							+ "http://tools.example", "About",
					display, null);
			break;
		case REPAIR:
			dialogIt(
					"Copyright 2015 Sample Works Co." + "\n"
							+ "http://tools.example", "About",
					display, null);
			break;
		case BATTERY:
			dialogIt(
					"Copyright 2015 Sample Works Co." + "\n"
							+ "http://tools.example", "About",
					display, null);
			break;
		default:
			dialogIt(
					"Copyright 2015 Sample Works Co." + "\n"
							+ "http://tools.example", "About",
					display, null);
			break;
		}
	}

	/**
	 * Acts only for TEXTMESSAGE. If the database file exists, it copies it to db_backup.sqlite,
	 * writes the marker holding the current time in milliseconds, then runs the cleanup. If the
	 * database file is missing, no marker is written and the check repeats on the next launch.
	 */
	public void nastyDBCleanup40Runner(LoadingDialog loadedBackups, PDB pdb) {
		
		switch (Kind.softwareKind) {

		case BATTERY:
			break;
		case CLEANER:
			break;
		case REPAIR:
			break;
		case WHATSAPP:
			break;
		case TEXTMESSAGE:
			try {
			File file = new File(
					PDB.decipherAppDir + File.separator
					+ "cleanupdtm" + ".dat");
			


			File dbFile = PDB.dbFile();
			if (dbFile.exists()) {
				loadedBackups.appendText("Updating database... this will only happen once.");

				PDB.copyFile(dbFile, new File(PDB.decipherAppDir + File.separator + "db_backup.sqlite"));

				loadedBackups.appendText("Wrote db backup file.");

				// The marker is written before the cleanup runs, so a cleanup that throws still
				// leaves the marker and is not retried.
				PrintWriter pw = new PrintWriter(file);
				Date now = new Date();
				pw.println(now.getTime());
				pw.close();
				pdb.nastyDBCleanup40();
			}
			} catch (Throwable t) {
				t.printStackTrace();
				// Runs on the worker thread; the crash reporter posts its dialog to the display
				// thread, and backup loading continues afterwards.
				runCrashReporter(display, t);
			}
			break;
		case TMATTACH:
			break;
		case VOICEMAIL:
			break;
		default:
			break;

		}
		
	}
	
	/**
	 * Returns three sizes (16, 32 and 128) per kind, and REPAIR and BATTERY load the same files. A
	 * kind not listed reaches the throw.
	 */
	public static Image[] getIcons(Display theDisplay) {
		switch (Kind.softwareKind) {
		case VOICEMAIL:
			return new Image[] {
				Util.loadImage(theDisplay, "res/vm_icon16.png"),
				Util.loadImage(theDisplay, "res/vm_icon32.png"),
				Util.loadImage(theDisplay, "res/vm_icon128.png") };
		case TMATTACH:
		case TEXTMESSAGE:
			return new Image[] { Util.loadImage(theDisplay, "res/icon16.png"),
					Util.loadImage(theDisplay, "res/icon32.png"),
					Util.loadImage(theDisplay, "res/icon128.png") };
		case SCAVENGER:
			return new Image[] { Util.loadImage(theDisplay, "res/bb_icon16.png"),
				Util.loadImage(theDisplay, "res/bb_icon32.png"),
				Util.loadImage(theDisplay, "res/bb_icon128.png") };		
		case ADDRESSBOOK:
			return new Image[] { Util.loadImage(theDisplay, "res/cb_icon16.png"),
				Util.loadImage(theDisplay, "res/cb_icon32.png"),
				Util.loadImage(theDisplay, "res/cb_icon128.png") };		
		case WHATSAPP:
			return new Image[] { Util.loadImage(theDisplay, "res/wa_icon16.png"),
				Util.loadImage(theDisplay, "res/wa_icon32.png"),
				Util.loadImage(theDisplay, "res/wa_icon128.png") };		
		case CLEANER:
			return new Image[] { Util.loadImage(theDisplay, "res/pc_icon16.png"),
				Util.loadImage(theDisplay, "res/pc_icon32.png"),
				Util.loadImage(theDisplay, "res/pc_icon128.png") };		
		case REPAIR:
			return new Image[] { Util.loadImage(theDisplay, "res/br_icon16.png"),
				Util.loadImage(theDisplay, "res/br_icon32.png"),
				Util.loadImage(theDisplay, "res/br_icon128.png") };		
		case BATTERY:
			return new Image[] { Util.loadImage(theDisplay, "res/br_icon16.png"),
				Util.loadImage(theDisplay, "res/br_icon32.png"),
				Util.loadImage(theDisplay, "res/br_icon128.png") };		
		default:
			break;
		}
		
		throw new RuntimeException("No icons for program!");
		
	}
}
