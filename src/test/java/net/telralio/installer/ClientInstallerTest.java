/*
 * Runs the installer end to end against a fake .minecraft in a temporary folder: each test writes
 * a three-byte base jar and a profiles file, then starts main either with no arguments to open the
 * window or with update arguments. The window is driven by searching its component tree, queuing
 * button clicks on the event thread and polling for the dialogs that follow. Each dialog's
 * JOptionPane message is read before the dialog is disposed. Expected jar and json bytes come from
 * the bundled resources and are compared exactly. After each test every window is disposed, so a
 * later poll never picks up a stale frame or dialog.
 */
package net.telralio.installer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the installer as a user would, through main and its window, on a .minecraft folder made
 * in a temporary directory in place of the launcher's. Needs a display (Xvfb in CI).
 */
class ClientInstallerTest
{
	/** Fewer bytes than the bundled patch, so the base is reused cyclically. */
	private static final byte[] BASE = {10, -20, 30};
	
	/**
	 * A profile that does not belong to the installer; Install must keep it and Extract must leave
	 * the file unchanged.
	 */
	private static final String OTHER_PROFILE =
		"{\"profiles\": {\"Other\": {\"name\": \"Other\", \"lastVersionId\": \"1.12.2\"}}}";
	
	@TempDir
	Path tmp;
	
	/**
	 * Expected titles, labels and names are read from the same classpath resource at Config.PATH,
	 * so the tests follow whatever that resource holds.
	 */
	private final JsonObject config = JsonParser.parseReader(new InputStreamReader(
		getClass().getClassLoader().getResourceAsStream(Config.PATH))).getAsJsonObject();
	/**
	 * Serves as the version folder name, the stem of the .jar and .json files, and the profile
	 * key.
	 */
	private final String jarName = config.get("jar_name").getAsString();
	private Path mc;
	private Path baseJar;
	private Path profiles;
	
	@BeforeEach
	void makeDotMinecraft() throws IOException
	{
		mc = tmp.resolve(".minecraft");
		// Tests that delete this file expect the "Couldn't find Minecraft" message.
		baseJar = mc.resolve("versions/1.12.2/1.12.2.jar");
		Files.createDirectories(baseJar.getParent());
		Files.write(baseJar, BASE);
		profiles = mc.resolve("launcher_profiles.json");
		Files.write(profiles, OTHER_PROFILE.getBytes(StandardCharsets.UTF_8));
	}
	
	@AfterEach
	void disposeWindows() throws Exception
	{
		// Runs on the event thread and disposes every window, including the frame main opened.
		EventQueue.invokeAndWait(() -> {
			for(Window window : Window.getWindows())
				window.dispose();
		});
	}
	
	@Test
	void windowShowsConfig() throws Exception
	{
		JFrame frame = openWindow();
		String name = config.get("client_name").getAsString();
		assertEquals(name + " Client Installer", frame.getTitle());
		assertNotNull(find(frame, JLabel.class,
			name + " v" + config.get("client_version").getAsString()));
		assertNotNull(find(frame, JLabel.class,
			"for Minecraft " + config.get("mc_compatibility").getAsString()));
		// The field defaults to user.home/.minecraft, not the temporary folder, which is why the
		// other tests call openWindowAt.
		assertEquals(Paths.get(System.getProperty("user.home"), ".minecraft").toString(),
			find(frame, JTextField.class, null).getText());
	}
	
	@Test
	void browseFillsPathField() throws Exception
	{
		JFrame frame = openWindow();
		click(frame, "browse");
		choose(awaitDialog(), tmp);
		assertEquals(tmp.toString(), find(frame, JTextField.class, null).getText());
	}
	
	@Test
	void installWritesVersionAndProfile() throws Exception
	{
		JFrame frame = openWindowAt(mc);
		click(frame, "Install");
		assertTrue(answer(awaitDialog()).contains("successfully installed"));
		
		assertVersionFiles(mc.resolve("versions").resolve(jarName));
		JsonObject all = readProfiles();
		JsonObject profile = all.getAsJsonObject(jarName);
		assertEquals(jarName, profile.get("name").getAsString());
		assertEquals("custom", profile.get("type").getAsString());
		assertEquals("TNT", profile.get("icon").getAsString());
		assertEquals(jarName, profile.get("lastVersionId").getAsString());
		// The unrelated entry survives, so profiles are merged rather than rewritten.
		assertTrue(all.has("Other"));
	}
	
	@Test
	void extractWritesIntoChosenFolderWithoutProfile() throws Exception
	{
		Path out = Files.createDirectory(tmp.resolve("out"));
		JFrame frame = openWindowAt(mc);
		click(frame, "Extract");
		// Extract first opens a folder chooser and then a result dialog, so two dialogs are
		// awaited in that order.
		choose(awaitDialog(), out);
		assertTrue(answer(awaitDialog()).contains("successfully extracted"));
		
		assertVersionFiles(out.resolve(jarName));
		// Equal text byte for byte shows Extract never writes launcher_profiles.json.
		assertEquals(OTHER_PROFILE, new String(Files.readAllBytes(profiles), StandardCharsets.UTF_8));
	}
	
	@Test
	void updateWritesJarAndOtherArgumentsPrintSyntax() throws Exception
	{
		Path out = tmp.resolve("client.jar");
		ClientInstaller.main(new String[]{"update", mc.toString(), out.toString()});
		assertArrayEquals(patched(), Files.readAllBytes(out));
		
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Stdout is captured with autoflush so the usage line printed for a wrong argument count
		// can be compared.
		System.setOut(new PrintStream(printed, true));
		try
		{
			ClientInstaller.main(new String[]{"update", mc.toString()});
		}finally
		{
			System.setOut(stdout);
		}
		assertEquals("Syntax: update <minecraft_folder> <output_file>", printed.toString().trim());
	}
	
	@Test
	void updateWithoutBaseShowsErrorAndEnds() throws Exception
	{
		Files.delete(baseJar);
		Path out = tmp.resolve("client.jar");
		// Main runs on its own thread because the modal error dialog blocks it until this thread
		// answers.
		Thread update = new Thread(() -> ClientInstaller
			.main(new String[]{"update", mc.toString(), out.toString()}));
		update.start();
		assertTrue(answer(awaitDialog()).contains("Couldn't find Minecraft"));
		// Once the join returns, isAlive being false proves main ended after the dialog closed,
		// and no frame may stay displayable.
		update.join(10000);
		assertFalse(update.isAlive());
		for(Frame frame : Frame.getFrames())
			assertFalse(frame.isDisplayable());
		assertFalse(Files.exists(out));
	}
	
	@Test
	void installRejectsMissingFolderAndMissingBase() throws Exception
	{
		// The first attempt uses a folder that does not exist; the second uses an existing folder
		// without its base jar, and nothing may be written.
		JFrame frame = openWindowAt(tmp.resolve("missing"));
		click(frame, "Install");
		assertTrue(answer(awaitDialog()).contains("Directory not found"));
		
		Files.delete(baseJar);
		setPath(frame, mc);
		click(frame, "Install");
		assertTrue(answer(awaitDialog()).contains("Couldn't find Minecraft"));
		assertFalse(Files.exists(mc.resolve("versions").resolve(jarName)));
	}
	
	@Test
	void installWithoutProfilesWarnsAndKeepsWindow() throws Exception
	{
		// Without launcher_profiles.json, Install still writes the version files but shows a
		// Warning in place of the success message, and the frame stays open.
		Files.delete(profiles);
		JFrame frame = openWindowAt(mc);
		click(frame, "Install");
		JDialog warning = awaitDialog();
		assertEquals("Warning", warning.getTitle());
		answer(warning);
		
		assertVersionFiles(mc.resolve("versions").resolve(jarName));
		// Install has returned once the queue drains; a success dialog would be open by then.
		EventQueue.invokeAndWait(() -> {});
		for(Window window : Window.getWindows())
			assertFalse(window instanceof JDialog && window.isVisible());
		assertTrue(frame.isDisplayable());
	}
	
	@Test
	void profileTargetingJarNameIsKeptAndOtherIsReplaced() throws Exception
	{
		// A profile under another key whose lastVersionId already equals jarName makes Install
		// leave the file untouched, byte for byte.
		String targeting = "{\"profiles\": {\"Mine\": {\"lastVersionId\": \"" + jarName + "\"}}}";
		Files.write(profiles, targeting.getBytes(StandardCharsets.UTF_8));
		click(openWindowAt(mc), "Install");
		answer(awaitDialog());
		assertEquals(targeting, new String(Files.readAllBytes(profiles), StandardCharsets.UTF_8));
		
		// A profile keyed by jarName but pointing elsewhere gets its lastVersionId replaced with
		// jarName.
		Files.write(profiles, ("{\"profiles\": {\"" + jarName
			+ "\": {\"lastVersionId\": \"1.12.2\"}}}").getBytes(StandardCharsets.UTF_8));
		click(openWindowAt(mc), "Install");
		answer(awaitDialog());
		assertEquals(jarName,
			readProfiles().getAsJsonObject(jarName).get("lastVersionId").getAsString());
	}
	
	private static byte[] bytes(String name) throws Exception
	{
		// Converting the resource URL to a Path works while the test resources are plain files on
		// disk.
		return Files.readAllBytes(
			Paths.get(ClientInstallerTest.class.getClassLoader().getResource(name).toURI()));
	}
	
	/** Byte i is base[i % base length] + patch[i], as long as the bundled patch. */
	private static byte[] patched() throws Exception
	{
		byte[] patch = bytes("assets/client.patch");
		// A patch longer than BASE ensures the cyclic reuse of the base is actually exercised.
		assertTrue(patch.length > BASE.length);
		byte[] expected = new byte[patch.length];
		for(int i = 0; i < patch.length; i++)
			expected[i] = (byte)(BASE[i % BASE.length] + patch[i]);
		return expected;
	}
	
	/** The patched jar and the bundled json, as Install and Extract write them. */
	private void assertVersionFiles(Path folder) throws Exception
	{
		assertArrayEquals(patched(), Files.readAllBytes(folder.resolve(jarName + ".jar")));
		assertArrayEquals(bytes("assets/client.json"),
			Files.readAllBytes(folder.resolve(jarName + ".json")));
	}
	
	private JsonObject readProfiles() throws IOException
	{
		// Only the inner profiles object is returned, keyed by profile name.
		return JsonParser.parseString(new String(Files.readAllBytes(profiles),
			StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("profiles");
	}
	
	private static JFrame openWindow() throws Exception
	{
		ClientInstaller.main(new String[0]);
		return await(JFrame.class);
	}
	
	private static JFrame openWindowAt(Path path) throws Exception
	{
		JFrame frame = openWindow();
		setPath(frame, path);
		return frame;
	}
	
	private static void setPath(JFrame frame, Path path) throws Exception
	{
		JTextField field = find(frame, JTextField.class, null);
		// The text is set on the event thread and awaited, so a click queued next already sees the
		// new path.
		EventQueue.invokeAndWait(() -> field.setText(path.toString()));
	}
	
	/** The first component of that type, and with that text where text is given. */
	private static <T extends Component> T find(Container parent, Class<T> type, String text)
	{
		for(Component child : parent.getComponents())
		{
			// A text is given only for label and button types, since any other match is cast to
			// AbstractButton to read its text.
			if(type.isInstance(child) && (text == null
				|| text.equals(child instanceof JLabel ? ((JLabel)child).getText()
					: ((AbstractButton)child).getText())))
				return type.cast(child);
			if(child instanceof Container)
			{
				// The search is depth-first, so the first match in component order is returned
				// even when it is nested.
				T found = find((Container)child, type, text);
				if(found != null)
					return found;
			}
		}
		return null;
	}
	
	/** Later, not and wait: the click opens a modal dialog, which blocks until answered. */
	private static void click(JFrame frame, String text)
	{
		EventQueue.invokeLater(find(frame, AbstractButton.class, text)::doClick);
	}
	
	private static JDialog awaitDialog() throws InterruptedException
	{
		return await(JDialog.class);
	}
	
	/** The first window of that type to show within ten seconds. */
	private static <T extends Window> T await(Class<T> type) throws InterruptedException
	{
		// Polls every 50 ms; isShowing skips windows that were disposed but are still listed by
		// getWindows.
		long end = System.currentTimeMillis() + 10000;
		while(System.currentTimeMillis() < end)
		{
			for(Window window : Window.getWindows())
				if(type.isInstance(window) && window.isShowing())
					return type.cast(window);
			Thread.sleep(50);
		}
		throw new AssertionError("no " + type.getSimpleName());
	}
	
	/** Reads the message of a JOptionPane dialog and closes it. */
	private static String answer(JDialog dialog) throws Exception
	{
		String message =
			String.valueOf(find(dialog, JOptionPane.class, null).getMessage());
		// Disposing on the event thread releases the modal wait, so the code that opened the
		// dialog continues.
		EventQueue.invokeAndWait(dialog::dispose);
		return message;
	}
	
	private static void choose(JDialog dialog, Path folder) throws Exception
	{
		JFileChooser chooser = find(dialog, JFileChooser.class, null);
		EventQueue.invokeAndWait(() -> {
			// approveSelection closes the chooser as if its approve button had been pressed, with
			// the set folder as the selection.
			chooser.setSelectedFile(folder.toFile());
			chooser.approveSelection();
		});
		// Once the queue drains, the code that opened the chooser has read the selection.
		EventQueue.invokeAndWait(() -> {});
	}
}
