/*
 * Holds the JavaFX properties that the catalog loader's controls are bound to: a disable flag per
 * control, the load button text, the path text and the progress value. Controller and task share
 * one instance, so setting a property here changes the bound control. Boolean flags start false,
 * so every control starts enabled, and the button text starts as "Cargar Catálogo".
 */
package com.welrorel.cfdicorasa.herramientas.cargadorcatalogos;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

class CargadorCatalogosProperties {

    private BooleanProperty
            disableRutaBtn = new SimpleBooleanProperty(),
            disableAnexo20 = new SimpleBooleanProperty(),
            disableComplemento = new SimpleBooleanProperty(),
            disableCarga = new SimpleBooleanProperty(),
            disableRutaTxt = new SimpleBooleanProperty(),
            disableProgress;

    private DoubleProperty doubleProgress;

    private StringProperty
            stringCarga = new SimpleStringProperty("Cargar Catálogo"),
            stringRutaTxt;

    CargadorCatalogosProperties() {
        // Starts with a null value, which comenzarCarga maps to an empty path that is never found.
        stringRutaTxt = new SimpleStringProperty();

        disableProgress = new SimpleBooleanProperty();
        // Starts at 0.0, so the bound progress bar shows empty until a value is set.
        doubleProgress = new SimpleDoubleProperty();
    }

    BooleanProperty disableRutaBtnProperty() {
        return disableRutaBtn;
    }

    BooleanProperty disableAnexo20Property() {
        return disableAnexo20;
    }

    BooleanProperty disableComplementoProperty() {
        return disableComplemento;
    }

    BooleanProperty disableCargaProperty() {
        return disableCarga;
    }

    StringProperty stringCargaProperty() {
        return stringCarga;
    }

    StringProperty stringRutaTxtProperty() {
        return stringRutaTxt;
    }

    BooleanProperty disableRutaTxtProperty() {
        return disableRutaTxt;
    }

    BooleanProperty disableProgressProperty() {
        return disableProgress;
    }

    DoubleProperty doubleProgressProperty() {
        return doubleProgress;
    }
}
