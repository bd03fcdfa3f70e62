/*
 * Puts the program's icon in the operating system tray with a popup menu (Abrir, Configuración,
 * Acerca de..., Salir). It also shows status messages both as tray balloons and in the information
 * text of the shared `CfdiCorasaProperties`. The single instance is created by
 * `getInstance(properties)`, and the no-argument `getInstance()` returns null until then; callers
 * such as `FacturaPAC` use the no-argument form. Menu actions arrive on the AWT thread and are
 * passed to the JavaFX thread with `Platform.runLater`. There they find the main window by its
 * title.
 */
package com.welrorel.cfdicorasa;

import com.welrorel.cfdicore.Util;
import com.welrorel.cfdicore.ux.OpenCorasaDialogs;

import java.awt.AWTException;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Objects;
import java.util.Optional;

import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.apache.log4j.Logger;

/**
 * SysTray.java Constructor donde se inicializa la bandeja del sistema y sus
 * componentes como: Icono, Títulos, Iconos, etc.
 */
public class SysTray {

    private static final Logger logger = Logger.getLogger(SysTray.class);
    /**
     * Created lazily by the first call to `getInstance(properties)` and then reused for the rest
     * of the run.
     */
    private static SysTray instance = null;
    private CfdiCorasaProperties properties;

    /**
     * Stays null when the system has no tray support, which is why `mostrarMensaje` checks it
     * before showing a balloon.
     */
    private TrayIcon iconoSystemTray;
    /**
     * Kept as a field rather than a local, so that `EnabledSalir` can enable or disable Salir
     * after construction.
     */
    private JMenuItem salir = new JMenuItem("Salir", new ImageIcon(getClass().getResource("/assets/menu/shutdown.png")));

    private SysTray(CfdiCorasaProperties properties) {
        this.properties = properties;
        // Without tray support nothing is built and only an error is logged; the rest of the
        // program runs without an icon.
        if (SystemTray.isSupported()) {
            SystemTray tray = SystemTray.getSystemTray();

            // `requireNonNull` throws `NullPointerException` when the logo cannot be obtained, so
            // the constructor fails and `instance` stays null.
            this.iconoSystemTray = new TrayIcon(Objects.requireNonNull(Util.getLogoCorasaAWT()), "CFDi Corasa", null);

            // The menu runs on the AWT thread; JavaFX windows open on the JavaFX application thread.
            ActionListener escuchadorConf = (e) -> Platform.runLater(() -> CfdiCorasaApp.abrirConfigurador(null));
            ActionListener escuchadorAcerca = (e) -> Platform.runLater(() -> CfdiCorasaApp.abrirAboutBox(null));
            // Abrir shows the window, restores it if minimized and brings it to the front. It does
            // nothing when no stage with the main title is open.
            ActionListener escuchadorAbrir = (e) -> Platform.runLater(() -> ventanaPrincipal().ifPresent(v -> {
                v.show();
                v.setIconified(false);
                v.toFront();
            }));
            // Salir closes the program the way closing the main window does.
            ActionListener escuchadorSalir = (e) -> Platform.runLater(() -> ventanaPrincipal()
                    .ifPresent(v -> v.fireEvent(new WindowEvent(v, WindowEvent.WINDOW_CLOSE_REQUEST))));

            // The popup is not attached to the TrayIcon; the mouse listener below places it and
            // shows it by hand.
            final JPopupMenu popup = new JPopupMenu();
            JMenuItem conf = new JMenuItem("Configuración", new ImageIcon(getClass().getResource("/assets/menu/tools.png")));
            JMenuItem abrir = new JMenuItem("Abrir", new ImageIcon(getClass().getResource("/assets/buttons/folder.png")));
            JMenuItem acercade = new JMenuItem("Acerca de...", new ImageIcon(getClass().getResource("/assets/menu/about.gif")));

            // SE AGREGAN LOS ELEMENTOS AL POPMENU
            conf.addActionListener(escuchadorConf);
            acercade.addActionListener(escuchadorAcerca);
            abrir.addActionListener(escuchadorAbrir);
            salir.addActionListener(escuchadorSalir);
            popup.add(abrir);
            popup.add(conf);
            popup.addSeparator();
            popup.add(acercade);
            popup.addSeparator();
            popup.add(salir);

            this.iconoSystemTray.setImageAutoSize(true);

            // SE DESPLIEGA EL POPMENU (el disparador es al soltar en Windows y al presionar en X11/macOS)
            this.iconoSystemTray.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    // Pressing is handed to the release handler, so that `isPopupTrigger()` is
                    // checked on both events.
                    mouseReleased(e);
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    if (e.isPopupTrigger()) {
                        // Places the menu 150 pixels above the click point instead of at the
                        // pointer itself.
                        popup.setLocation(e.getXOnScreen(), e.getYOnScreen() - 150);
                        // No Swing component stands behind the tray icon, so the popup is given
                        // itself as its invoker.
                        popup.setInvoker(popup);
                        popup.setVisible(true);
                    }
                }
            });

            try {
                // A failure to add the icon is only logged, and construction finishes normally.
                tray.add(this.iconoSystemTray);
            } catch (AWTException e) {
                logger.error("No es posible agregar el icono al Tray.", e);
            }
        } else {
            logger.error("Tu sistema no soporta el System Tray :(");
        }
    }

    /**
     * The main window, the stage titled "CFDi Corasa".
     */
    private static Optional<Stage> ventanaPrincipal() {
        // Picks the first open JavaFX window that is a `Stage` titled exactly "CFDi Corasa". The
        // result is empty if that title changes or the window has been closed.
        return Window.getWindows().stream()
                .filter(w -> w instanceof Stage && "CFDi Corasa".equals(((Stage) w).getTitle()))
                .map(w -> (Stage) w).findFirst();
    }

    /**
     * Returns null until `getInstance(properties)` has created the tray.
     */
    public static SysTray getInstance() {
        return instance;
    }

    /**
     * The argument is used only on the first call; later calls ignore it and return the existing
     * instance, and `setProperties` is how the target is replaced.
     */
    public static SysTray getInstance(CfdiCorasaProperties properties) {
        if (instance == null) {
            instance = new SysTray(properties);
        }
        return instance;
    }

    public void setProperties(CfdiCorasaProperties properties) {
        this.properties = properties;
    }

    public void EnabledSalir(boolean habilitar) {
        this.salir.setEnabled(habilitar);
    }

    /**
     * A title of "Ventana minimizada" forces a balloon whatever `globos` says. The information
     * text is always set to title, a space, then the message. For example, ("a.txt", "Leyendo
     * archivo TXT.", INFO, false) shows no balloon and sets "a.txt Leyendo archivo TXT.". A null
     * title throws inside the try; the error is logged and shown in a stack trace dialog.
     */
    public void mostrarMensaje(String tit, String msg, TrayIcon.MessageType mestype, boolean globos) {
        try {
            if (tit.equals("Ventana minimizada")) {
                globos = true;
            }
            // Without tray support there is no icon to show a balloon on.
            if (globos && this.iconoSystemTray != null) {
                this.iconoSystemTray.displayMessage(tit, msg, mestype);
            }
            // The lambda reads `properties` when it runs on the JavaFX thread, so a
            // `setProperties` call made in between changes which object gets the text.
            Platform.runLater(() -> properties.stringInformationProperty().setValue(tit + " " + msg));
        } catch (Exception ex) {
            logger.error("Error al utilizar systray.", ex);
            OpenCorasaDialogs.openStackTrace("Error al utilizar SysTray.", ex);
        }
    }
}
