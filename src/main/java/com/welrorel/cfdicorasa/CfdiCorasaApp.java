/*
 * Starts the invoicing desktop program. main sets process-wide encoding, XSLT and HTTPS defaults,
 * reads the configuration and guards against a second instance with a lock file. It then installs
 * a crash handler, starts the validation and backup timers, and only after that hands control to
 * JavaFX, which calls start to show the main window. The static abrir methods each load one FXML
 * view into a new Stage, owned and modal when a parent window is given and free-standing
 * otherwise, and report load failures through the log and a stack-trace dialog. The shared
 * enProceso list is checked when the main window closes, so the program exits only once it is
 * empty.
 */
package com.welrorel.cfdicorasa;

import com.welrorel.cfdicorasa.configuracion.ConfiguradorController;
import com.welrorel.cfdicorasa.herramientas.cargadorcatalogos.CargadorCatalogosController;
import com.welrorel.cfdicorasa.herramientas.cargadorxml.CargadorXmlController;
import com.welrorel.cfdicorasa.herramientas.complementopagos.ComplementoPagosController;
import com.welrorel.cfdicorasa.herramientas.generadorpdf.GeneradorPdfController;
import com.welrorel.cfdicorasa.herramientas.reprocesarerrores.ReprocesarErroresController;
import com.welrorel.cfdicorasa.tasks.timers.BackupTimer;
import com.welrorel.cfdicorasa.tasks.timers.ValidadorTimer;
import com.welrorel.cfdicore.Servicios;
import com.welrorel.cfdicore.Util;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionCFDi;
import com.welrorel.cfdicore.txt.TXT;
import com.welrorel.cfdicore.ux.FxDialogs;
import com.welrorel.cfdicore.ux.OpenCorasaDialogs;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.util.ArrayList;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class CfdiCorasaApp extends Application {

	private static final Logger logger = Logger.getLogger(CfdiCorasaApp.class);

	/**
	 * Holds the names of files currently being processed; the main window's close handler joins
	 * them into its notice and polls until the list is empty.
	 */
	public static volatile ObservableList<String> enProceso = FXCollections.observableList(new ArrayList<>());

	/**
	 * The order matters: encoding and connection defaults are set before anything else runs,
	 * inicializarApp may end the JVM, and launch comes last because it blocks until the JavaFX
	 * application exits.
	 */
	public static void main(String[] args) throws Exception {
		System.setProperty("file.encoding", "UTF-8");

		// Clears the cached default charset through reflection, so the next
		// Charset.defaultCharset() call recomputes it from the file.encoding property just set
		// instead of keeping the value chosen when the JVM started.
		Field charset = Charset.class.getDeclaredField("defaultCharset");
		charset.setAccessible(true);
		charset.set(null, null);

		// Names the JDK's built-in XSLTC implementation as the TransformerFactory, so
		// TransformerFactory.newInstance() picks it over any other provider on the classpath.
		System.setProperty("javax.xml.transform.TransformerFactory", "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");

		trustAll();

		// A false result is only returned right after System.exit, so in practice the handler,
		// timers and UI start whenever this call returns.
		if (inicializarApp()) {

			// Each uncaught exception gets a new thread that logs it and opens the stack-trace
			// dialog, so the report does not depend on the thread that failed, which is about to
			// end.
			Thread.setDefaultUncaughtExceptionHandler((th, ex) -> {
				final Thread t = new Thread(() -> {
					logger.error("Excepción inesperada.", ex);
					OpenCorasaDialogs.openStackTrace("Excepción inesperada.", ex);
				});
				t.start();
			});

			// Both calls are made for their side effect of creating the timer singletons before
			// the UI opens; the returned instances are discarded.
			ValidadorTimer.getInstance();
			BackupTimer.getInstance();

			launch(args);
		}

	}

	private static void trustAll() throws Exception {
		// Create a trust manager that does not validate certificate chains
		TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
			@Override
			public java.security.cert.X509Certificate[] getAcceptedIssuers() {
				return null;
			}

			@Override
			public void checkClientTrusted(X509Certificate[] certs, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] certs, String authType) {
			}
		} };

		// Install the all-trusting trust manager
		SSLContext sc = SSLContext.getInstance("SSL");
		sc.init(null, trustAllCerts, new SecureRandom());
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		// Create all-trusting host name verifier
		HostnameVerifier allHostsValid = new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession session) {
				return true;
			}
		};
		// Install the all-trusting host verifier
		HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid);
		try {
			// FEL's address is a setting (pac.FEL.url), which points at this machine.
			URL url = new URL(Servicios.get("pac.FEL.url"));
			URLConnection con = url.openConnection();
			// Reads the response one character at a time until read returns -1 and echoes it to
			// standard output; any failure, including a missing or malformed setting, is only
			// logged, so startup continues.
			try (Reader reader = new InputStreamReader(con.getInputStream())) {
				while (true) {
					int ch = reader.read();
					if (ch == -1) {
						break;
					}
					System.out.print((char) ch);
				}
			}
		} catch (Exception e) {
			logger.error("Error al confiar en el certificado de FEL.", e);
		}
	}

	/**
	 * Returns true when the configuration loads, when getInstance returns null (then no instance
	 * check is made), and when reading fails but Sistema/config.xml does not exist. Only a failure
	 * with that file present shows the trace and exits.
	 */
	private static boolean inicializarApp() {
		// Se inicializan valores internos
		try {
			ConfiguracionCFDi c = ConfiguracionCFDi.getInstance();

			if (c != null) {
				// Called only for its side effect; the returned database configuration is not used
				// here.
				c.getConfiguracionDatabase();

				int port;
				// A value accepted by Util.isEntero, such as 8080, becomes the port; anything else
				// falls back to 12312. The + "" turns the value into a String for parseInt
				// whatever its declared type.
				if (Util.isEntero(c.getPuertoApp())) {
					port = Integer.parseInt(c.getPuertoApp() + "");
				} else {
					port = 12312;
				}
				singleAPP(port);
			}
		} catch (Exception e) {
			// The path is relative to the working directory, as is the lock file in singleAPP.
			File aux = new File("Sistema" + File.separator + "config.xml");

			if (aux.exists()) {
				logger.error("Error al leer alguna configuración en la aplicación.", e);
				OpenCorasaDialogs.openStackTrace(null, "Error al leer alguna configuración en la aplicación", e);
				System.exit(0);
				return false;
			}
		}
		return true;

	}

	/**
	 * The lock file name starts with the port, e.g. 12312CfdiCorasaApp.lock, so instances
	 * configured with different ports do not see each other. deleteOnExit removes it only on
	 * normal JVM termination, System.exit included, so a killed process leaves it behind and the
	 * next start asks the user.
	 */
	private static void singleAPP(int port) {
		final File tmp;

		tmp = new File(port + "CfdiCorasaApp.lock");

		try {
			if (tmp.exists()) {
				int resp = JOptionPane.showConfirmDialog(null,
						"Al parecer la aplicación ya se encuentra abierta, está seguro que desea abrirla?",
						"Al parecer la aplicación ya está abierta.", JOptionPane.YES_NO_OPTION);
				// Yes continues and marks the existing file for deletion at exit; No or closing
				// the dialog ends the program.
				if (resp == JOptionPane.YES_OPTION) {
					tmp.deleteOnExit();
				} else {
					System.exit(0);
				}
			} else {
				// The file's content is just the start timestamp; only its existence is checked.
				Util.writeFile(tmp, LocalDateTime.now().toString());
				tmp.deleteOnExit();
			}
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(null,
					"Ocurrió un error al intentar validar la instancia de la aplicación, verifique con soporte.",
					"Error", JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}
	}

	/**
	 * With a parent, the stage is application-modal and showAndWait blocks the caller until it
	 * closes; with null there is no owner, so show returns at once. Stages must be built on the
	 * JavaFX thread, so callers must already be on it.
	 */
	public static void abrirConfigurador(final Window parent) {
		try {
			FXMLLoader loader = new FXMLLoader(ConfiguradorController.class.getResource("/fxml/Configurador.fxml"));
			Parent root = loader.load();

			Scene scene = new Scene(root);

			Stage stage = new Stage();
			stage.setTitle("Configurador del sistema");
			stage.getIcons().add(Util.getLogoCorasa());
			stage.setScene(scene);
			if (parent != null) {
				stage.initModality(Modality.APPLICATION_MODAL);
				stage.initOwner(parent);
				stage.showAndWait();
			} else {
				stage.initModality(Modality.WINDOW_MODAL);
				stage.show();
			}
		} catch (IOException ex) {
			logger.error("Error al abrir la ventana de configuración.", ex);
			OpenCorasaDialogs.openStackTrace("Error al abrir la ventana de configuración.", ex);
		}
	}

	public static void abrirCreditosRestantes(final Window parent) {
		// Unlike the sibling methods, the work is queued with Platform.runLater from a new thread,
		// so this may be called from any thread and returns immediately; showAndWait then blocks
		// that queued task, not the caller.
		final Thread t = new Thread(() -> Platform.runLater(() -> {
			try {
				FXMLLoader loader = new FXMLLoader(CfdiCorasaApp.class.getResource("/fxml/ConsultaCreditos.fxml"));
				Parent root = loader.load();

				Scene scene = new Scene(root);

				Stage stage = new Stage();
				stage.setTitle("Consulta de créditos restantes");
				stage.getIcons().add(Util.getLogoCorasa());
				stage.setScene(scene);
				if (parent != null) {
					stage.initModality(Modality.APPLICATION_MODAL);
					stage.initOwner(parent);
					stage.showAndWait();
				} else {
					stage.initModality(Modality.WINDOW_MODAL);
					stage.show();
				}
			} catch (IOException e) {
				logger.error("Error al abrir la ventana de creditos restantes.", e);
				OpenCorasaDialogs.openStackTrace("Error al abrir la ventana de creditos restantes.", e);
			}
		}));
		t.start();
	}

	public static void abrirCargadorCatalogos(final Window parent) {
		try {
			FXMLLoader loader = new FXMLLoader(CargadorCatalogosController.class.getResource("/fxml/CargadorCatalogos.fxml"));
			Parent root = loader.load();

			Scene scene = new Scene(root);

			Stage stage = new Stage();
			stage.setTitle("Cargador de Catálogos");
			stage.getIcons().add(Util.getLogoCorasa());
			stage.setScene(scene);
			if (parent != null) {
				stage.initModality(Modality.APPLICATION_MODAL);
				stage.initOwner(parent);
				stage.showAndWait();
			} else {
				stage.initModality(Modality.WINDOW_MODAL);
				stage.show();
			}
		} catch (IOException e) {
			logger.error("Error al abrir la ventana de catálogos.", e);
			OpenCorasaDialogs.openStackTrace("Error al abrir la ventana de catálogos.", e);
		}
	}

	public static void abrirGeneradorPdf(final Window parent) {
		try {
			FXMLLoader loader = new FXMLLoader(GeneradorPdfController.class.getResource("/fxml/GeneradorPdf.fxml"));
			Parent root = loader.load();

			Scene scene = new Scene(root);

			Stage stage = new Stage();
			stage.setTitle("Generador PDF");
			stage.getIcons().add(Util.getLogoCorasa());
			stage.setScene(scene);
			if (parent != null) {
				stage.initModality(Modality.APPLICATION_MODAL);
				stage.initOwner(parent);
				stage.showAndWait();
			} else {
				stage.initModality(Modality.WINDOW_MODAL);
				stage.show();
			}
		} catch (IOException e) {
			logger.error("Error al abrir la ventana de generador PDF.", e);
			OpenCorasaDialogs.openStackTrace("Error al abrir la ventana de generador PDF.", e);
		}
	}

	public static void abrirReprocesarErrores(final Window parent) {
		try {
			FXMLLoader loader = new FXMLLoader(ReprocesarErroresController.class.getResource("/fxml/ReprocesarErrores.fxml"));
			Parent root = loader.load();

			Scene scene = new Scene(root);

			Stage stage = new Stage();
			stage.setTitle("Reprocesar Errores");
			stage.getIcons().add(Util.getLogoCorasa());
			stage.setScene(scene);
			stage.initModality(Modality.WINDOW_MODAL);
			stage.show();
		} catch (IOException e) {
			logger.error("Error al abrir la ventana de reprocesar errores.", e);
			OpenCorasaDialogs.openStackTrace("Error al abrir la ventana de reprocesar errores.", e);
		}
	}

	public static void abrirCargadorXml(final Window parent) {
		try {
			FXMLLoader loader = new FXMLLoader(CargadorXmlController.class.getResource("/fxml/CargadorXml.fxml"));
			Parent root = loader.load();

			Scene scene = new Scene(root);

			Stage stage = new Stage();
			stage.setTitle("Cargador XML");
			stage.getIcons().add(Util.getLogoCorasa());
			stage.setScene(scene);
			if (parent != null) {
				stage.initModality(Modality.APPLICATION_MODAL);
				stage.initOwner(parent);
				stage.showAndWait();
			} else {
				stage.initModality(Modality.WINDOW_MODAL);
				stage.show();
			}
		} catch (IOException e) {
			logger.error("Error al abrir la ventana de cargador XML.", e);
			OpenCorasaDialogs.openStackTrace("Error al abrir la ventana de cargador XML.", e);
		}
	}

	public static void abrirFacturacionGobierno(final Window parent) {
		try {
			FXMLLoader loader = new FXMLLoader(CargadorXmlController.class.getResource("/fxml/FacturacionGobierno.fxml"));
			Parent root = loader.load();

			Scene scene = new Scene(root);

			Stage stage = new Stage();
			stage.setTitle("Facturación Gobierno");
			stage.getIcons().add(Util.getLogoCorasa());
			stage.setScene(scene);
			if (parent != null) {
				stage.initModality(Modality.APPLICATION_MODAL);
				stage.initOwner(parent);
				stage.showAndWait();
			} else {
				stage.initModality(Modality.WINDOW_MODAL);
				stage.show();
			}
		} catch (IOException e) {
			logger.error("Error al abrir la ventana de facturación gobierno.", e);
			OpenCorasaDialogs.openStackTrace("Error al abrir la ventana de facturación gobierno.", e);
		}
	}

	/**
	 * The controller exists only after load(), so setPago must come between loading and showing.
	 * Catching Exception also reports failures thrown by setPago, not only FXML loading errors.
	 */
	public static void abrirComplementoPagos(final Window parent, final TXT txt) {
		try {
			FXMLLoader loader = new FXMLLoader(ConfiguradorController.class.getResource("/fxml/ComplementoPagos.fxml"));
			Parent root = loader.load();

			ComplementoPagosController controller = loader.getController();
			controller.setPago(txt);

			Scene scene = new Scene(root);

			Stage stage = new Stage();
			stage.setTitle("Complemento de Pagos");
			stage.getIcons().add(Util.getLogoCorasa());
			stage.setScene(scene);
			if (parent != null) {
				stage.initModality(Modality.APPLICATION_MODAL);
				stage.initOwner(parent);
				stage.showAndWait();
			} else {
				stage.initModality(Modality.WINDOW_MODAL);
				stage.show();
			}
		} catch (Exception e) {
			logger.error("Error al abrir la ventana de complemento de pagos.", e);
			OpenCorasaDialogs.openStackTrace("Error al abrir la ventana de complemento de pagos.", e);
		}
	}

	/**
	 * Opens the same view as the other overload, but never calls setPago on its controller.
	 */
	public static void abrirComplementoPagos(final Window parent) {
		try {
			FXMLLoader loader = new FXMLLoader(CargadorXmlController.class.getResource("/fxml/ComplementoPagos.fxml"));
			Parent root = loader.load();

			Scene scene = new Scene(root);

			Stage stage = new Stage();
			stage.setTitle("Complemento de Pagos");
			stage.getIcons().add(Util.getLogoCorasa());
			stage.setScene(scene);
			if (parent != null) {
				stage.initModality(Modality.APPLICATION_MODAL);
				stage.initOwner(parent);
				stage.showAndWait();
			} else {
				stage.initModality(Modality.WINDOW_MODAL);
				stage.show();
			}
		} catch (IOException e) {
			logger.error("Error al abrir la ventana de complemento de pagos.", e);
			OpenCorasaDialogs.openStackTrace("Error al abrir la ventana de complemento de pagos.", e);
		}
	}

	public static void abrirQuejaSugerencia(final Window parent) {
		try {
			// Delegates to the shared dialog helper; only its IOException is reported here.
			OpenCorasaDialogs.openQuejaSugerencia(parent);
		} catch (IOException e) {
			logger.error("Error al abrir la ventana de quejas y sugerencias.", e);
			OpenCorasaDialogs.openStackTrace("Error al abrir la ventana de quejas y sugerencias.", e);
		}
	}

	public static void abrirAboutBox(final Window parent) {
		try {
			// getImplementationVersion reads the package's jar manifest and returns null when no
			// version is recorded there, such as when running from unpackaged classes.
			OpenCorasaDialogs.openAboutBox(parent,
					"CFDi Corasa",
					"Sistema para la generación y timbrado de comprobantes fiscales digitales a través de proveedores autorizados por el SAT utilizando un sistema de Empresa Demo bajo su licencia de uso establecida por la empresa."
							+ " Cumpliendo lo más alto estandares de calidad.",
					CfdiCorasaController.class.getPackage().getImplementationVersion(),
					"Autor Ejemplo",
					"soporte@empresa.example");
		} catch (IOException ex) {
			logger.error("Error al abrir la ventana de acerca de.", ex);
			OpenCorasaDialogs.openStackTrace("Error al abrir la ventana de acerca de.", ex);
		}
	}

	@Override
	public void start(Stage stage) throws Exception {
		// Loads the main view from the classpath; a missing resource fails start and with it the
		// launch.
		Parent root = FXMLLoader.load(getClass().getResource("/fxml/CfdiCorasa.fxml"));

		Scene scene = new Scene(root);

		stage.setTitle("CFDi Corasa");
		stage.getIcons().add(Util.getLogoCorasa());
		stage.setScene(scene);
		// With an empty list the worker thread exits at once; otherwise it posts the notice to the
		// JavaFX thread and keeps waiting off that thread.
		stage.setOnCloseRequest(event -> {
			// The wait for the files in process runs on its own thread, so the JavaFX thread stays free to show
			// the notice and finish them; the window stays open until the program exits.
			event.consume();
			new Thread(() -> {
				if (!enProceso.isEmpty()) {
					try {
						// The lambda runs later on the JavaFX thread, so the names joined with ",
						// ", e.g. "a.txt, b.txt", are those still listed at that moment.
						Platform.runLater(() -> FxDialogs.messageDialog(
								null, "Espere un momento", "Los archivos " + String.join(", ", enProceso) + " estan siendo procesados actualmente.",
								"El programa se cerrará al terminar de procesarlos.", Alert.AlertType.ERROR));
					} catch (Exception ex) {
						logger.error("Error al detener monitores.", ex);
						Platform.runLater(() -> OpenCorasaDialogs.openStackTrace("Error al detener monitores.", ex));
					}
					// Polls every 5 seconds, so the exit can come up to 5 seconds after the last
					// file is removed; an interrupt is only logged and the loop keeps waiting.
					while (!enProceso.isEmpty()) {
						try {
							Thread.sleep(5000);
						} catch (InterruptedException ex) {
							logger.error("Error al dormir el hilo del directorio.", ex);
						}
					}
				}
				// System.exit, not Platform.exit, ends the whole JVM, including the timers and any
				// other threads still running, and also triggers the lock file's deleteOnExit.
				System.exit(0);
			}).start();
		});
		stage.show();
	}
}
