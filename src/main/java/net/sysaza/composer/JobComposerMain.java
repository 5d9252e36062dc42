package net.sysaza.composer;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ServiceLoader;

import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwUserContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.bson.json.JsonWriterSettings;

/**
 * The program's start. {@code engine} runs the Job Composer engine until the JVM stops;
 * {@code save FILE USER TENANT ZONE [LIFECYCLE]} saves a JSON composition as that user; a system
 * library method type in place of {@code save} makes that call with the JSON document, as the host
 * platform does from the composition form.
 */
public class JobComposerMain {

	private static final String USAGE = "Usage: engine | save FILE USER TENANT ZONE [LIFECYCLE] | METHOD_TYPE FILE USER TENANT ZONE [LIFECYCLE]";

	public static void main(String[] args) throws InterruptedException {
		if (args.length == 1 && args[0].equals("engine")) {
			JobComposerEngine engine = JobComposerEngine.getInstance();
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				ConfigProperties.setShutdownMode(true);
				engine.stop();
			}));
			engine.start();
			NwServerLogger.info("Job Composer engine started for server " + ConfigProperties.getServerId() + ".");
			Thread.currentThread().join();
		}
		System.exit(run(args, System.out));
	}

	/**
	 * Runs {@code save} or a system library call and prints its result to out. Returns the exit
	 * code: 0 on success, 1 when the call fails, 2 for a wrong command line.
	 */
	static int run(String[] args, PrintStream out) {
		if (args.length < 5 || args.length > 6) {
			System.err.println(USAGE);
			return 2;
		}
		SystemLibraryMethod.MethodType type = null;
		if (!args[0].equals("save")) {
			try {
				type = SystemLibraryMethod.MethodType.valueOf(args[0]);
			} catch (IllegalArgumentException e) {
				System.err.println(USAGE);
				return 2;
			}
		}
		try {
			Document doc = Document.parse(Files.readString(Path.of(args[1])));
			try (NwUserContext ctx = new NwUserContextBuilder(args[2]).setTenant(args[3]).setZone(args[4]).setLifecycle(args.length > 5 ? args[5] : null).build()) {
				if (type == null) {
					try (NwDbConnection connection = NwDbConnection.getConnection(ctx, JCConstants.JC_TABLE_BDMTYPE)) {
						String nwId = NwDataUtils.documentToObject(JobComposition.class, doc).save(connection);
						connection.commit();
						out.println(nwId);
					}
					return 0;
				}
				for (SystemLibraryMethod method : ServiceLoader.load(SystemLibraryMethod.class)) {
					if (method.getTypes().contains(type)) {
						out.println(method.execute(type, ctx, doc).toJson(JsonWriterSettings.builder().indent(true).build()));
						return 0;
					}
				}
				System.err.println("No system library method is registered for " + type + ".");
				return 1;
			}
		} catch (NwException e) {
			System.err.println(e.getMessage());
			return 1;
		} catch (IOException e) {
			System.err.println("Cannot read " + args[1] + ": " + e.getMessage());
			return 1;
		}
	}
}
