package org.eclipse.embedcdt.host;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.BundleContext;

/**
 * Starts the Eclipse platform from plain Java: Equinox with every bundle found on the class path,
 * in fresh configuration and workspace folders, running the named Eclipse application.
 *
 * Usage: java -cp <bundles> org.eclipse.embedcdt.host.Launcher <application id> [arguments]
 */
public class Launcher {

	/** Started at level 2, as an Eclipse installation starts them; every other bundle is lazy. */
	private static final Set<String> EARLY_BUNDLES = Set.of("org.apache.felix.scr", "org.eclipse.core.runtime",
			"org.eclipse.equinox.event");

	public static void main(String[] args) throws Exception {
		String[] applicationArgs = new String[args.length - 1];
		System.arraycopy(args, 1, applicationArgs, 0, applicationArgs.length);
		Object result = run(args[0], applicationArgs);
		System.exit(result instanceof Integer ? (Integer) result : 0);
	}

	/** Runs the application on the calling thread and stops the framework when it returns. */
	public static Object run(String application, String... args) throws Exception {
		startup(application, Map.of(), args);
		try {
			return EclipseStarter.run(null);
		} finally {
			EclipseStarter.shutdown();
		}
	}

	/**
	 * Starts the framework with the given extra properties; EclipseStarter.run then runs the
	 * application.
	 */
	public static BundleContext startup(String application, Map<String, String> properties, String... args)
			throws Exception {
		Path area = Files.createTempDirectory("eclipse-host");
		Map<String, String> initial = new HashMap<>(properties);
		initial.put("osgi.bundles", bundles());
		initial.put("osgi.bundles.defaultStartLevel", "4");
		initial.put("osgi.configuration.area", area.resolve("configuration").toUri().toString());
		initial.put("osgi.instance.area", area.resolve("workspace").toUri().toString());
		initial.put("osgi.clean", "true");
		initial.put("eclipse.application", application);
		EclipseStarter.setInitialProperties(initial);

		String[] startArgs = new String[args.length + 1];
		startArgs[0] = "-consoleLog";
		System.arraycopy(args, 0, startArgs, 1, args.length);
		return EclipseStarter.startup(startArgs, null);
	}

	/** The osgi.bundles list: each class path entry with a bundle manifest, but the framework. */
	private static String bundles() throws IOException {
		List<String> bundles = new ArrayList<>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			File file = new File(entry);
			String name = symbolicName(file);
			if (name != null && !name.equals("org.eclipse.osgi")) {
				bundles.add("reference:" + file.toURI() + (EARLY_BUNDLES.contains(name) ? "@2:start" : ""));
			}
		}
		return String.join(",", bundles);
	}

	private static String symbolicName(File entry) throws IOException {
		Manifest manifest = null;
		File manifestFile = new File(entry, "META-INF/MANIFEST.MF");
		if (manifestFile.isFile()) {
			try (InputStream in = new FileInputStream(manifestFile)) {
				manifest = new Manifest(in);
			}
		} else if (entry.isFile()) {
			try (JarFile jar = new JarFile(entry)) {
				manifest = jar.getManifest();
			}
		}
		String name = manifest == null ? null : manifest.getMainAttributes().getValue("Bundle-SymbolicName");
		return name == null ? null : name.split(";")[0].trim();
	}
}
