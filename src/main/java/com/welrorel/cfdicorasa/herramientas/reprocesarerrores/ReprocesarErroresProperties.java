/*
 * Holds the two lists the reprocessing view shows, the error folders and the table rows, each
 * inside an ObjectProperty so the controller can bind the view's item properties to them; the
 * watcher adds rows to the table list.
 */
package com.welrorel.cfdicorasa.herramientas.reprocesarerrores;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class ReprocesarErroresProperties {
    private ObjectProperty<ObservableList<String>> rutas = new SimpleObjectProperty<>(FXCollections.observableArrayList());
    private ObjectProperty<ObservableList<TablaReprocesarErrores>> tabla = new SimpleObjectProperty<>(FXCollections.observableArrayList());

    public ObjectProperty<ObservableList<String>> rutasProperty() {
        return rutas;
    }

    public ObservableList<TablaReprocesarErrores> getTabla() {
        return tabla.get();
    }
    public ObjectProperty<ObservableList<TablaReprocesarErrores>> tablaProperty() {
        return tabla;
    }
}
