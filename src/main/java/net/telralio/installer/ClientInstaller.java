/*
 * Installs or extracts a patched client jar for the game launcher, either from a Swing window or,
 * with the "update" arguments, without showing that window. Both paths read Config from a bundled
 * JSON resource, build the frame, then locate the base jar at versions/<mc_base>/<mc_base>.jar
 * inside a .minecraft folder. applyPatch derives the client jar by adding a bundled patch to that
 * base jar byte by byte. extract writes the result with a bundled launcher JSON, and install then
 * adds a launcher profile. Each step that fails shows its own dialog, owned by the frame, and the
 * caller stops there.
 */
package net.telralio.installer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class ClientInstaller
{
	/**
	 * Loaded once in main; its names feed the window text, the output folder and file names, and
	 * the profile entry.
	 */
	private final Config config;
	
	/**
	 * Also the parent of every dialog, so it is built even in update mode.
	 */
	private JFrame frmTelraLioInstaller;
	/**
	 * Holds the .minecraft folder; it is prefilled at startup and read afresh by getDotMinecraft
	 * on each Install or Extract.
	 */
	private JTextField txtPath;
	
	/**
	 * Launch the application.
	 */
	public static void main(String[] args)
	{
		try
		{
			UIManager.setLookAndFeel(
				UIManager.getSystemLookAndFeelClassName());
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// No arguments opens the window; exactly three with "update" first patch without it, e.g.
		// update ~/.minecraft out.jar; any other form only prints the usage line.
		if(args.length == 0)
			EventQueue.invokeLater(new Runnable()
			{
				public void run()
				{
					try
					{
						Config config;
						// Read through the class loader so the config is found inside the packaged
						// jar; the reader uses the platform default charset.
						try(InputStream in = ClientInstaller.class
							.getClassLoader()
							.getResourceAsStream(Config.PATH))
						{
							InputStreamReader reader =
								new InputStreamReader(in);
							config = new Gson().fromJson(reader, Config.class);
						}
						
						// The constructor builds the window in update mode too, where it is never
						// shown but owns the error dialogs and is disposed once update returns.
						ClientInstaller window = new ClientInstaller(config);
						window.frmTelraLioInstaller.setVisible(true);
						window.frmTelraLioInstaller.getContentPane()
							.requestFocusInWindow();
					}catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		else if(args.length == 3 && "update".equals(args[0]))
			try
			{
				Config config;
				try(InputStream in = ClientInstaller.class.getClassLoader()
					.getResourceAsStream(Config.PATH))
				{
					InputStreamReader reader = new InputStreamReader(in);
					config = new Gson().fromJson(reader, Config.class);
				}
				
				ClientInstaller installer = new ClientInstaller(config);
				// Writes only the patched jar to args[2], with no launcher JSON and no profile.
				installer.update(Paths.get(args[1]), Paths.get(args[2]));
				// An error dialog made the frame displayable, which would keep the event thread
				// and so the program alive.
				installer.frmTelraLioInstaller.dispose();
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		else
			System.out.println("Syntax: update <minecraft_folder> <output_file>");
	}
	
	/**
	 * Create the application.
	 */
	public ClientInstaller(Config config)
	{
		this.config = config;
		initialize();
	}
	
	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize()
	{
		frmTelraLioInstaller = new JFrame();
		frmTelraLioInstaller
			.setTitle(config.getClientName() + " Client Installer");
		frmTelraLioInstaller.setResizable(false);
		frmTelraLioInstaller.setBounds(100, 100, 450, 300);
		frmTelraLioInstaller.setDefaultCloseOperation(
			JFrame.EXIT_ON_CLOSE);
		
		JPanel panel = new JPanel();
		panel.setBorder(new EmptyBorder(16, 16, 16, 16));
		frmTelraLioInstaller.getContentPane().add(panel, BorderLayout.CENTER);
		GridBagLayout gbl_panel = new GridBagLayout();
		gbl_panel.columnWidths = new int[]{0, 0};
		gbl_panel.rowHeights = new int[]{0, 0, 0, 0, 0, 0, 0};
		gbl_panel.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gbl_panel.rowWeights =
			new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE};
		panel.setLayout(gbl_panel);
		
		JLabel lblTitle =
			new JLabel(config.getClientName() + " v" + config.getClientVersion());
		lblTitle.setFont(new Font("Segoe UI Light", Font.PLAIN, 32));
		GridBagConstraints gbc_lblTitle = new GridBagConstraints();
		gbc_lblTitle.gridx = 0;
		gbc_lblTitle.gridy = 0;
		panel.add(lblTitle, gbc_lblTitle);
		
		JLabel lblSubtitle =
			new JLabel("for Minecraft " + config.getMcCompatibility());
		lblSubtitle.setFont(new Font("Segoe UI Light", Font.PLAIN, 16));
		GridBagConstraints gbc_lblSubtitle = new GridBagConstraints();
		gbc_lblSubtitle.insets = new Insets(0, 0, 20, 0);
		gbc_lblSubtitle.gridx = 0;
		gbc_lblSubtitle.gridy = 1;
		panel.add(lblSubtitle, gbc_lblSubtitle);
		
		// The html prefix lets the label wrap and centre its text within the panel width.
		JLabel lblDescription =
			new JLabel("<html><center>This installer will install "
				+ config.getClientName()
				+ " in the official Minecraft launcher and create a \""
				+ config.getJarName()
				+ "\" profile for it if that doesn't already exist.");
		lblDescription.setFont(new Font("Segoe UI", Font.PLAIN, 12));
		GridBagConstraints gbc_lblDescription = new GridBagConstraints();
		gbc_lblDescription.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblDescription.anchor = GridBagConstraints.NORTH;
		gbc_lblDescription.insets = new Insets(0, 0, 20, 0);
		gbc_lblDescription.gridx = 0;
		gbc_lblDescription.gridy = 2;
		panel.add(lblDescription, gbc_lblDescription);
		
		JPanel pathPanel = new JPanel();
		GridBagConstraints gbc_pathPanel = new GridBagConstraints();
		gbc_pathPanel.insets = new Insets(0, 0, 20, 0);
		gbc_pathPanel.fill = GridBagConstraints.BOTH;
		gbc_pathPanel.gridx = 0;
		gbc_pathPanel.gridy = 3;
		panel.add(pathPanel, gbc_pathPanel);
		GridBagLayout gbl_pathPanel = new GridBagLayout();
		gbl_pathPanel.columnWidths = new int[]{0, 0, 0, 0};
		gbl_pathPanel.rowHeights = new int[]{0, 0};
		gbl_pathPanel.columnWeights = new double[]{0.0, 1.0, 0.0, Double.MIN_VALUE};
		gbl_pathPanel.rowWeights = new double[]{0.0, Double.MIN_VALUE};
		pathPanel.setLayout(gbl_pathPanel);
		
		JLabel lblminecraftFolder = new JLabel(".minecraft folder");
		GridBagConstraints gbc_lblminecraftFolder = new GridBagConstraints();
		gbc_lblminecraftFolder.insets = new Insets(0, 0, 0, 5);
		gbc_lblminecraftFolder.anchor = GridBagConstraints.EAST;
		gbc_lblminecraftFolder.gridx = 0;
		gbc_lblminecraftFolder.gridy = 0;
		pathPanel.add(lblminecraftFolder, gbc_lblminecraftFolder);
		
		txtPath = new JTextField();
		txtPath.setText(findDotMinecraftFolder().toString());
		GridBagConstraints gbc_txtPath = new GridBagConstraints();
		gbc_txtPath.insets = new Insets(0, 0, 0, 5);
		gbc_txtPath.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtPath.gridx = 1;
		gbc_txtPath.gridy = 0;
		pathPanel.add(txtPath, gbc_txtPath);
		txtPath.setColumns(10);
		
		JButton btnBrowse = new JButton("browse");
		btnBrowse.addActionListener((e) -> browse());
		GridBagConstraints gbc_btnBrowse = new GridBagConstraints();
		gbc_btnBrowse.gridx = 2;
		gbc_btnBrowse.gridy = 0;
		pathPanel.add(btnBrowse, gbc_btnBrowse);
		
		JPanel buttonPanel = new JPanel();
		GridBagConstraints gbc_buttonPanel = new GridBagConstraints();
		gbc_buttonPanel.insets = new Insets(0, 0, 5, 0);
		gbc_buttonPanel.anchor = GridBagConstraints.SOUTH;
		gbc_buttonPanel.fill = GridBagConstraints.HORIZONTAL;
		gbc_buttonPanel.gridx = 0;
		gbc_buttonPanel.gridy = 4;
		panel.add(buttonPanel, gbc_buttonPanel);
		GridBagLayout gbl_buttonPanel = new GridBagLayout();
		gbl_buttonPanel.columnWidths = new int[]{0, 0, 0, 0, 0};
		gbl_buttonPanel.rowHeights = new int[]{0, 0};
		// The two outer columns share spare width equally, which centres the buttons in columns 1
		// and 2.
		gbl_buttonPanel.columnWeights = new double[]{1.0, 0.0, 0.0, 1.0, Double.MIN_VALUE};
		gbl_buttonPanel.rowWeights = new double[]{0.0, Double.MIN_VALUE};
		buttonPanel.setLayout(gbl_buttonPanel);
		
		JButton btnInstall = new JButton("Install");
		btnInstall.addActionListener((e) -> install());
		btnInstall.setMargin(new Insets(4, 32, 4, 32));
		GridBagConstraints gbc_btnInstall = new GridBagConstraints();
		gbc_btnInstall.insets = new Insets(0, 0, 0, 20);
		gbc_btnInstall.gridx = 1;
		gbc_btnInstall.gridy = 0;
		buttonPanel.add(btnInstall, gbc_btnInstall);
		
		JButton btnExtract = new JButton("Extract");
		btnExtract.addActionListener((e) -> extract());
		btnExtract.setMargin(new Insets(4, 32, 4, 32));
		GridBagConstraints gbc_btnExtract = new GridBagConstraints();
		gbc_btnExtract.insets = new Insets(0, 0, 0, 5);
		gbc_btnExtract.gridx = 2;
		gbc_btnExtract.gridy = 0;
		buttonPanel.add(btnExtract, gbc_btnExtract);
		
		JLabel lblCopyright =
			new JLabel("Copyright © 2017 - 2018 Example Studio. All rights reserved.");
		lblCopyright.setFont(new Font("Segoe UI", Font.PLAIN, 10));
		GridBagConstraints gbc_lblCopyright = new GridBagConstraints();
		gbc_lblCopyright.anchor = GridBagConstraints.SOUTH;
		gbc_lblCopyright.gridx = 0;
		gbc_lblCopyright.gridy = 5;
		panel.add(lblCopyright, gbc_lblCopyright);
	}
	
	/**
	 * Picks the folder by os.name, testing "win" first: "Windows 10" gives %APPDATA%\.minecraft,
	 * "Mac OS X" gives ~/Library/Application Support/minecraft, and anything else gives
	 * ~/.minecraft. Existence is checked later by getDotMinecraft, not here.
	 */
	private Path findDotMinecraftFolder()
	{
		String osName = System.getProperty("os.name").toLowerCase();
		
		if(osName.contains("win"))
			return Paths.get(System.getenv("APPDATA"), ".minecraft");
		else if(osName.contains("mac"))
			return Paths.get(System.getProperty("user.home"), "Library",
				"Application Support", "minecraft");
		else
			return Paths.get(System.getProperty("user.home"), ".minecraft");
	}
	
	private void browse()
	{
		// Starts in the working directory rather than at the current text; the text changes only
		// when the user approves a choice.
		JFileChooser fileChooser = new JFileChooser(".");
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if(fileChooser.showOpenDialog(
			frmTelraLioInstaller) == JFileChooser.APPROVE_OPTION)
			txtPath.setText(fileChooser.getSelectedFile().toString());
	}
	
	/**
	 * The order matters: folder, base jar, files, then profile. Writing the files before the
	 * profile means a profile failure still leaves the client installed, which is what its warning
	 * says. Each helper has already shown its error, so a failure just returns.
	 */
	private void install()
	{
		Path dotMinecraft = getDotMinecraft();
		if(dotMinecraft == null)
			return;
		
		Path mcBase = getMcBase(dotMinecraft);
		if(mcBase == null)
			return;
		
		if(!extract(mcBase, dotMinecraft.resolve("versions")))
			return;
		
		if(!addProfile(dotMinecraft))
			return;
		
		JOptionPane.showMessageDialog(frmTelraLioInstaller,
			config.getJarName() + " has been successfully installed.",
			"Success", JOptionPane.INFORMATION_MESSAGE);
		frmTelraLioInstaller.dispose();
	}
	
	/**
	 * Same checks as install, but the jar and JSON go into <chosen folder>/<jar_name>/ and no
	 * profile is added. The base jar is still taken from the folder in the text field.
	 */
	private void extract()
	{
		Path dotMinecraft = getDotMinecraft();
		if(dotMinecraft == null)
			return;
		
		Path mcBase = getMcBase(dotMinecraft);
		if(mcBase == null)
			return;
		
		// Uses a save dialog restricted to directories, so the choice is an output folder rather
		// than a file.
		JFileChooser fileChooser = new JFileChooser(".");
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if(fileChooser.showSaveDialog(
			frmTelraLioInstaller) != JFileChooser.APPROVE_OPTION)
			return;
		Path output = fileChooser.getSelectedFile().toPath();
		
		if(!extract(mcBase, output))
			return;
		
		JOptionPane.showMessageDialog(frmTelraLioInstaller,
			config.getJarName() + " has been successfully extracted.",
			"Success", JOptionPane.INFORMATION_MESSAGE);
		frmTelraLioInstaller.dispose();
	}
	
	/**
	 * The folder comes from the command line unchecked, so a missing folder surfaces as
	 * getMcBase's dialog. output is the final jar path itself, not a folder.
	 */
	private void update(Path dotMinecraft, Path output)
	{
		Path mcBase = getMcBase(dotMinecraft);
		if(mcBase == null)
			return;
		
		try
		{
			applyPatch(mcBase, output);
			
		}catch(IOException e)
		{
			JOptionPane.showMessageDialog(frmTelraLioInstaller,
				e.toString(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * A malformed path (InvalidPathException) and a missing or non-directory path share one dialog
	 * and a null result. An empty field yields the empty path, which resolves to the working
	 * directory and so passes.
	 */
	private Path getDotMinecraft()
	{
		try
		{
			Path dotMinecraft = Paths.get(txtPath.getText());
			if(!Files.exists(dotMinecraft) || !Files.isDirectory(dotMinecraft))
				throw new IOException();
			return dotMinecraft;
			
		}catch(InvalidPathException | IOException e)
		{
			JOptionPane.showMessageDialog(frmTelraLioInstaller,
				"<html>Directory not found:<br>" + txtPath.getText(), "Error",
				JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}
	
	/**
	 * With mc_base "1.12.2" this checks <folder>/versions/1.12.2/1.12.2.jar; the error dialog
	 * shows that full path.
	 */
	private Path getMcBase(Path dotMinecraft)
	{
		Path mcBase = dotMinecraft.resolve("versions").resolve(config.getMcBase())
			.resolve(config.getMcBase() + ".jar");
		if(Files.exists(mcBase) && Files.isRegularFile(mcBase))
			return mcBase;
		
		JOptionPane.showMessageDialog(frmTelraLioInstaller,
			"<html>Couldn't find Minecraft " + config.getMcBase() + " at:<br>"
				+ mcBase + "<br><br>Please download Minecraft "
				+ config.getMcBase() + " through the launcher and try again.",
			"Error", JOptionPane.ERROR_MESSAGE);
		return null;
	}
	
	/**
	 * versions is the parent folder. This creates versions/<jar_name>/ and writes <jar_name>.jar
	 * and <jar_name>.json there, replacing both if present. After showing an IOException it
	 * returns false so callers stop.
	 */
	private boolean extract(Path mcBase, Path versions)
	{
		try
		{
			Path folder = versions.resolve(config.getJarName());
			Files.createDirectories(folder);
			
			Path jar = folder.resolve(config.getJarName() + ".jar");
			applyPatch(mcBase, jar);
			
			Path json = folder.resolve(config.getJarName() + ".json");
			try(InputStream in = ClientInstaller.class.getClassLoader()
				.getResourceAsStream("assets/client.json"))
			{
				Files.copy(in, json, StandardCopyOption.REPLACE_EXISTING);
			}
			
		}catch(IOException e)
		{
			JOptionPane.showMessageDialog(frmTelraLioInstaller,
				e.toString(), "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		return true;
	}
	
	/**
	 * The bundled patch is staged in a temp file in the base jar's folder, read back into memory,
	 * and deleted before the output is built.
	 */
	private void applyPatch(Path mcBase, Path output) throws IOException
	{
		Path tmp = Files.createTempFile(mcBase.getParent(), null, null);
		try(InputStream in = ClientInstaller.class.getClassLoader()
			.getResourceAsStream("assets/client.patch"))
		{
			Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
		}
		
		byte[] mcBytes = Files.readAllBytes(mcBase);
		byte[] diffBytes = Files.readAllBytes(tmp);
		// Output length always equals the patch length; the base bytes repeat cyclically to cover
		// it.
		byte[] clientBytes = new byte[diffBytes.length];
		Files.deleteIfExists(tmp);
		
		for(int i = 0; i < diffBytes.length; i++)
			clientBytes[i] = (byte)(mcBytes[i % mcBytes.length] + diffBytes[i]);
		
		Files.write(output, clientBytes);
	}
	
	/**
	 * Returns true without writing when any profile's lastVersionId already equals jar_name.
	 * Otherwise it adds a custom profile keyed by jar_name (replacing a same-keyed entry) and
	 * rewrites the whole file. Any exception, such as a missing file or a missing "profiles"
	 * object, shows a warning and returns false.
	 */
	private boolean addProfile(Path dotMinecraft)
	{
		try
		{
			Path profilesFile = dotMinecraft.resolve("launcher_profiles.json");
			
			JsonObject json;
			try(BufferedReader reader = Files.newBufferedReader(profilesFile))
			{
				json = new JsonParser().parse(reader).getAsJsonObject();
			}
			JsonObject profiles = json.get("profiles").getAsJsonObject();
			
			for(Map.Entry<String, JsonElement> entry : profiles.entrySet())
			{
				JsonObject profile = entry.getValue().getAsJsonObject();
				if(profile.has("lastVersionId") && profile.get("lastVersionId")
					.getAsString().equals(config.getJarName()))
					return true;
			}
			
			JsonObject profile = new JsonObject();
			profile.addProperty("name", config.getJarName());
			profile.addProperty("type", "custom");
			profile.addProperty("icon", "TNT");
			profile.addProperty("lastVersionId", config.getJarName());
			
			profiles.add(config.getJarName(), profile);
			
			// The parsed tree is written back whole, keeping the other profiles and settings but
			// not the file's original formatting.
			try(BufferedWriter writer = Files.newBufferedWriter(profilesFile))
			{
				Gson gson = new GsonBuilder().setPrettyPrinting().create();
				gson.toJson(json, writer);
			}
			
		}catch(Exception e)
		{
			JOptionPane.showMessageDialog(frmTelraLioInstaller,
				"<html>" + config.getJarName()
					+ " has been successfully installed,<br>"
					+ "but an error occurred when we tried to create a profile for it.",
				"Warning", JOptionPane.WARNING_MESSAGE);
			return false;
		}
		
		return true;
	}
}
