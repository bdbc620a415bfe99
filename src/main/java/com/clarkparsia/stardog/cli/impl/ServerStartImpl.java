/*
 * Starts the SNARL server and, unless disabled, an HTTP server on a second port, then prints a
 * startup banner. Ports are checked first, and a bad or shared port prints a message and returns
 * without starting anything. SNARL must be running before HTTP is tried, and an HTTP failure stops
 * SNARL again so only one server is never left up on its own. The started flag is set only after
 * the full banner prints, and it decides whether the finally block writes the success marker.
 */
package com.clarkparsia.stardog.cli.impl;

import com.clarkparsia.stardog.Stardog;
import com.clarkparsia.stardog.cli.CliException;
import com.clarkparsia.stardog.cli.admin.Server;
import com.clarkparsia.stardog.http.server.HttpServerFactory;
import com.clarkparsia.stardog.snarl.server.SNARLServerFactory;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.flamingpenguin.jewel.cli.ArgumentValidationException;

final class ServerStartImpl extends StardogCmd<Server> {

	private final Provider<SNARLServerFactory> snarlFactory;
	private final Provider<HttpServerFactory> httpFactory;
	
	private static Logger log = LoggerFactory.getLogger(ServerStartImpl.class);
	
	@Inject
	protected ServerStartImpl(Provider<SNARLServerFactory> snarlFactory, Provider<HttpServerFactory> httpFactory) {
		// No password reader is passed, so starting a server asks for no credentials here.
		super(Server.class, null);
		this.snarlFactory = snarlFactory;
		this.httpFactory = httpFactory;
	}
	
	@Override
	public void perform(Server start) throws ArgumentValidationException, CliException {
		final int snarlPort = start.getSNARLPort();
		final int httpPort = start.getHTTPPort();
		
		// Valid TCP ports run from 1 to 65535. Both 0 and 70000 print the invalid-port message and
		// return normally rather than throwing.
		if (snarlPort < 1 || snarlPort > 65535) {
			System.out.println(get("server.error.invalidport", snarlPort));
			return;
		}
		
		if (httpPort < 1 || httpPort > 65535) {
			System.out.println(get("server.error.invalidport", httpPort));
			return;
		}
		
		// Equal ports, such as 5820 and 5820, are refused before either server starts.
		if (snarlPort == httpPort) {
			System.out.println(get("server.error.sameports"));
			return;
		}
		
		// Both stay null until created, which lets the catch block tell whether SNARL exists and
		// needs stopping.
		com.clarkparsia.stardog.server.Server snarl = null, http = null;
		boolean started = false;
		
		try {
			
			StringBuilder startupMessage = new StringBuilder();
			
			snarl = snarlFactory.get().createServer(snarlPort, false);
			snarl.start();
			
			// A SNARL start that returns without running only prints a notice. started stays false
			// and no exception is raised.
			if (!snarl.isRunning()) {
				startupMessage.append("SNARL server was not successfully started");
				System.out.println(startupMessage.toString());
			}
			else {
				startupMessage.append(String.format("Stardog server %s started on %s.\n\n", Stardog.VERSION, Calendar.getInstance().getTime()));
				startupMessage.append("SNARL server running on " + "snarl://localhost:" + snarlPort + "/" + "\n");
				
				if (!start.isNoHTTP()) {
						
					// The same flag decides whether docs are served and, later, whether the docs
					// URL is printed.
					final boolean httpDocs = !start.isNoDocs();

					http = httpFactory.get().createServer(httpPort, false, httpDocs);
					http.start();
					
					// When HTTP fails, a running SNARL is stopped. The return still passes through
					// the finally block with started false.
					if (!http.isRunning()) {
						
						startupMessage.append("HTTP server could not be started on port ").append(httpPort).append(".\n");
						
						if (snarl.isRunning()) {
							startupMessage.append("Shutting down SNARL server...");
							snarl.stop();
							startupMessage.append(snarl.isRunning() ? "failed." : "successful.");
							
						}
						
						System.out.println(startupMessage.toString());
						
						return;
					}
					else {
						startupMessage.append(String.format("HTTP server running on %s", "http://localhost:" + httpPort + "/" + ".\n"));
						if (httpDocs) {
							startupMessage.append(String.format("Stardog documentation accessible at %s", "http://localhost:" + httpPort + "/docs" + "\n"));	
						}
					}
				}
				startupMessage.append(start.isNoHTTP() ? "SNARL server" : "SNARL & HTTP servers").append(" listening on all interfaces\n");
				startupMessage.append("\n");
				startupMessage.append(String.format("STARDOG_HOME=%s \n\n", Stardog.getHome()));
				
				if (SystemUtils.IS_OS_WINDOWS) {
					startupMessage.append("To shutdown the Stardog server, use the command line 'server stop' command or press CTRL-C to shutdown the process.\nDo NOT close the command window without first shutting down Stardog as this triggers an unsafe shutdown and could corrupt your data.");
				}
				
				System.out.print(startupMessage.toString());
				// This is set last, after the banner prints, so the marker records success only
				// when every requested server is running.
				started = true;
			}
		}
		catch (Exception e) {

			// Any exception after SNARL was created stops it if it is still running, then rethrows
			// it wrapped as a CliException.
			if (snarl != null && snarl.isRunning()) {
				System.out.print("Shutting down SNARL server...");
				snarl.stop();
				System.out.println(snarl.isRunning() ? "failed." : "successful.");
			}
			
			throw new CliException(e);
		}
		finally {
			
			// The finally block runs on every exit after port validation: normal success, the
			// HTTP-failure return and the exception path. When SERVER_START_LOG is set, the file
			// is rewritten in each case, but the marker only after a successful start.
			String logFileName = System.getenv().get("SERVER_START_LOG");
			
			if (logFileName != null) {
				
				File logFile = new File(logFileName);
				
				// The log file must already exist. A missing one throws CliException from the
				// finally block, which replaces whatever the try block returned or threw.
				if (!logFile.exists()) {
					throw new CliException(get("server.error.logfilenotexists", logFile));
				}
				
				try {
					// FileWriter truncates the file, so it is left empty after a failed start and
					// holds only the marker after success.
					FileWriter out = new FileWriter(logFile);
					if (started) {
						out.write("+++++SUCCESS+++++");
					}
					out.flush();
					out.close();
				}
				catch (IOException e) {
					// A write failure is only logged and does not change the start outcome.
					log.error("The server start log file could not be saved."); 
				}
			}
		}
	}
}
