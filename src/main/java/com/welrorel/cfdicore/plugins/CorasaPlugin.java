package com.welrorel.cfdicore.plugins;

import javafx.scene.input.KeyCombination;

/**
 * Contrato de los plugins: cada jar de la carpeta de plugins declara sus implementaciones en
 * {@code META-INF/services/com.welrorel.cfdicore.plugins.CorasaPlugin} y cada una necesita un constructor público
 * sin argumentos. El programa muestra una entrada de menú por plugin.
 */
public interface CorasaPlugin {

    /** Texto de la entrada de menú. */
    String getNombrePlugin();

    /** Abre el plugin; se llama en el hilo de JavaFX al elegir su entrada de menú. */
    void inicializar() throws Exception;

    /** Atajo de teclado de la entrada de menú, o null. */
    KeyCombination getAccelerator();
}
