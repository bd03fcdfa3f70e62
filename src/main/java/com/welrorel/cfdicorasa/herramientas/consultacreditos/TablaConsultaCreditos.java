/*
 * One row of the credits table, holding the RFC, the branch name and the remaining count. Each
 * value is a JavaFX property, so the controller's cell value factories can return them directly.
 */
package com.welrorel.cfdicorasa.herramientas.consultacreditos;

import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

class TablaConsultaCreditos {
    private StringProperty rfc;
    private StringProperty sucursal;
    private LongProperty restantes;

    /**
     * The values are set only here; no setters exist, so a row changes only through its property
     * objects.
     */
    TablaConsultaCreditos(String rfc, String sucursal, long restantes) {
        this.rfc = new SimpleStringProperty(rfc);
        this.sucursal = new SimpleStringProperty(sucursal);
        this.restantes = new SimpleLongProperty(restantes);
    }

    StringProperty rfcProperty() {
        return rfc;
    }

    StringProperty sucursalProperty() {
        return sucursal;
    }

    LongProperty restantesProperty() {
        return restantes;
    }
}
