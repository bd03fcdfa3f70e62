/*
 * Reads a legacy Excel (.xls) workbook of SAT catalogs on a JavaFX background Task and turns each
 * sheet into a list of CatalogoSAT objects saved through CatalogosDAO. For each sheet, call finds
 * a header row among the first 20 rows and maps accent-stripped header text to column indexes. It
 * then walks the data rows, fills each catalog field from its matching column through cell2String,
 * and keeps the rows that supply a value for every field. saveCatalogoData writes each list and,
 * when the table is reported missing, creates it from getColumnType and retries once. Progress
 * goes to the shared properties object, and the returned Respuesta holds one summary line per
 * saved sheet or the error.
 */
package com.welrorel.cfdicorasa.herramientas.cargadorcatalogos;

import com.welrorel.cfdicore.Util;
import com.welrorel.cfdicore.ValidacionesRegex;
import com.welrorel.cfdicore.bd.CFDiBD;
import com.welrorel.cfdicore.bd.CatalogosDAO;
import com.welrorel.cfdicore.bd.catalogos.CatalogoSAT;
import com.welrorel.cfdicore.bd.catalogos.CatalogosFactory;
import com.welrorel.cfdicore.bd.catalogos.c_SubTipoRem;
import com.welrorel.cfdicore.objects.Respuesta;
import com.welrorel.cfdicore.ux.OpenCorasaDialogs;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.concurrent.Task;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.NPOIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.sql2o.Connection;

/**
 * Task para la carga de todos los catalogos de excel
 */
public class CargadorCatalogosTask extends Task<Respuesta> {

    /**
     * Used only by cell2String, to log cells whose value cannot be read.
     */
    private final Logger logger = Logger.getLogger(CargadorCatalogosTask.class);
    /**
     * Shared with the caller, which can observe the progress value that call sets for each sheet
     * and sets to 1 on success.
     */
    private final CargadorCatalogosProperties properties;
    private final File file;

    /**
     * Only stores its arguments; nothing is read until the task runs call.
     */
    CargadorCatalogosTask(File file, CargadorCatalogosProperties properties) {
        this.properties = properties;
        this.file = file;
    }

    /**
     * Elimina caracteres invalidos conocidos que afecte al nombre del catalogo
     *
     * @param line Valor a limpiar
     * @return Valor sin espacios extra, caracteres invalidos ni espacios no rompibles
     */
    private static Object prepararLinea(Object line) {
        // A null input is returned unchanged as null.
        if (line != null) {
            String reemplazar = new String(new byte[]{(byte) 0xA0});
            // Every replaceAll argument is a regular expression. Line breaks are removed rather
            // than replaced with spaces, so "  Clave  de\nproducto " becomes "Clave  deproducto"
            // here and "Clave deproducto" after normalizeSpace.
            line = line.toString().trim()
                    .replaceAll(reemplazar, "")
                    .replaceAll("\u00a0", "")
                    .replaceAll("\\r\\n|\\r|\\n", "")
                    .replaceAll(System.getProperty("line.separator"), "");
            // normalizeSpace trims and collapses each run of whitespace into one space, so the
            // result is always a String.
            line = StringUtils.normalizeSpace(line.toString());
        }
        return line;
    }

    @Override
    protected Respuesta call() {
        List<CatalogoSAT> datos = new ArrayList<>();
        // Replaced with a fresh list for each sheet, so every saved list holds the rows of one
        // catalog only.
        List<CatalogoSAT> lista = null;
        Respuesta resp = new Respuesta();
        // Keeps the success block at the end from overwriting the failure recorded in the catch.
        boolean error = false;
        // Try-with-resources closes the workbook and the file system on both normal and failing
        // exits.
        try (NPOIFSFileSystem fs = new NPOIFSFileSystem(file);
             HSSFWorkbook workbook = new HSSFWorkbook(fs.getRoot(), true)) {

            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                // Once the task is cancelled, the remaining sheets are still iterated but nothing
                // in them is read.
                if (!isCancelled()) {
                    // Fraction of sheets already started: with 4 sheets, index 2 sets 0.5. The
                    // value only reaches 1 after the loop, when the load succeeds.
                    double progress = (double) i / (double) workbook.getNumberOfSheets();
                    properties.doubleProgressProperty().setValue(progress);
                    HSSFSheet sheet = workbook.getSheetAt(i);

                    lista = new ArrayList<>();
                    int inicioRow = -1;
                    // Stops at the first match among rows 0 to 19. A row matches when its first
                    // cell's text is contained in the sheet name, or when that text contains
                    // "clave" and the row index is above 1. Sheets with no match are skipped.
                    for (int r = 0; inicioRow == -1 && r < 20; r++) {
                        Row row = sheet.getRow(r);
                        if (row != null) {
                            // RETURN_BLANK_AS_NULL turns blank cells into null, so cell2String
                            // returns null for them.
                            Cell cell = row.getCell(0, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL);
                            Object o = cell2String(cell);
                            if (o != null && (sheet.getSheetName().contains(o.toString()) || ((o.toString().toLowerCase().contains("clave") && r > 1)))) {
                                inicioRow = r;
                            }
                        }
                    }
                    if (inicioRow != -1) {
                        HashMap<String, Integer> headers = new HashMap<>();
                        // getLastCellNum is one past the last cell, or -1 for a row without cells;
                        // taking the max with 0 keeps the loop from running in that case.
                        int lastColumn = Math.max(sheet.getRow(inicioRow).getLastCellNum(), 0);
                        for (int col = 0; col < lastColumn; col++) {
                            Cell cell = sheet.getRow(inicioRow).getCell(col, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL);
                            if (cell != null) {
                                // This title covers two columns whose real headers sit in the next
                                // row. Both sub-headers are keyed instead: for a title at column
                                // 5, row+1 columns 5 and 6 are used.
                                if (cell2String(cell).equals("Aplica para tipo persona")) {
                                    cell = sheet.getRow(inicioRow + 1).getCell(col, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL);
                                    // Only lowercase accented vowels are replaced, so keys can
                                    // equal accent-free field names such as "Descripcion".
                                    headers.put(cell2String(cell).toString().replaceAll("á", "a").replaceAll("é", "e").replaceAll("í", "i").replaceAll("ó", "o").replaceAll("ú", "u"), col);
                                    cell = sheet.getRow(inicioRow + 1).getCell(col + 1, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL);
                                    headers.put(cell2String(cell).toString().replaceAll("á", "a").replaceAll("é", "e").replaceAll("í", "i").replaceAll("ó", "o").replaceAll("ú", "u"), col + 1);
                                } else {
                                    headers.put(cell2String(cell).toString().replaceAll("á", "a").replaceAll("é", "e").replaceAll("í", "i").replaceAll("ó", "o").replaceAll("ú", "u"), col);
                                }
                            }
                        }
                        // Data starts on the row right after the header row.
                        inicioRow += 1;

                        CatalogosFactory factory = new CatalogosFactory();
                        // Reading stops at the first row that does not exist, so an empty row
                        // inside a sheet ends that catalog.
                        for (int row = inicioRow; sheet.getRow(row) != null; row++) {
                            if (!isCancelled()) {
                                Row ro = sheet.getRow(row);
                                if (ro != null) {
                                    List<Object> datosOrdered = new ArrayList<>();
                                    CatalogoSAT finalCat;
                                    // A new object is created for every row. Sheets the factory
                                    // does not recognise give null, and each of their rows is
                                    // skipped.
                                    CatalogoSAT cat = factory.getCatalogo(sheet.getSheetName());
                                    if (cat != null) {
                                        finalCat = cat;
                                    } else {
                                        continue;
                                    }
                                    // setValues takes values in this field order, so datosOrdered
                                    // must get exactly one entry per field, in the same sequence.
                                    List<String> vars = CatalogoSAT.variableNames(cat.getClass());
                                    for (int i1 = 0; i1 < vars.size(); i1++) {
                                        Cell cell;
                                        // A field is read directly when a header equals its name,
                                        // or when it contains "c_" and the header map's text
                                        // contains "clave". Otherwise it goes through the named
                                        // special cases below, and a field matching none of them
                                        // adds nothing.
                                        if (!headers.containsKey(vars.get(i1)) && (!headers.toString().toLowerCase().contains("clave") || !vars.get(i1).toLowerCase().contains("c_"))) {
                                            // Start-date fields take the first of three accepted
                                            // header spellings found, checked in this order.
                                            if (vars.get(i1).toLowerCase().contains("inicial")) {
                                                String h = null;
                                                if (headers.containsKey("FechaInicioVigencia"))
                                                    h = "FechaInicioVigencia";
                                                else if (headers.containsKey("Fecha de inicio de vigencia"))
                                                    h = "Fecha de inicio de vigencia";
                                                else if (headers.containsKey("Fecha inicio de vigencia"))
                                                    h = "Fecha inicio de vigencia";
                                                cell = ro.getCell(headers.get(h), Row.MissingCellPolicy.RETURN_BLANK_AS_NULL);
                                                datosOrdered.add(cell2String(cell));
                                            } else if (vars.get(i1).toLowerCase().contains("final")) {
                                                String h = null;
                                                if (headers.containsKey("FechaFinVigencia"))
                                                    h = "FechaFinVigencia";
                                                else if (headers.containsKey("Fecha de fin de vigencia"))
                                                    h = "Fecha de fin de vigencia";
                                                else if (headers.containsKey("Fecha fin de vigencia"))
                                                    h = "Fecha fin de vigencia";
                                                cell = ro.getCell(headers.get(h), Row.MissingCellPolicy.RETURN_BLANK_AS_NULL);
                                                datosOrdered.add(cell2String(cell));
                                            } else if (vars.get(i1).equalsIgnoreCase("complemento")) {
                                                cell = ro.getCell(headers.get("Complemento que debe incluir"), Row.MissingCellPolicy.RETURN_BLANK_AS_NULL);
                                                datosOrdered.add(cell2String(cell));
                                            } else if (vars.get(i1).equalsIgnoreCase("localfederal")) {
                                                cell = ro.getCell(headers.get("Local o federal"), Row.MissingCellPolicy.RETURN_BLANK_AS_NULL);
                                                // Keeps only the first three characters, so
                                                // "Federal" becomes "Fed". A shorter value throws
                                                // and ends the whole load through the outer catch.
                                                datosOrdered.add(cell2String(cell).toString().substring(0, 3));
                                            } else if (vars.get(i1).equalsIgnoreCase("razonsocial")) {
                                                cell = ro.getCell(headers.get("Nombre o razon social"), Row.MissingCellPolicy.RETURN_BLANK_AS_NULL);
                                                datosOrdered.add(cell2String(cell).toString());
                                            } else if (vars.get(i1).equalsIgnoreCase("nombreestado")) {
                                                cell = ro.getCell(headers.get("Nombre del estado"), Row.MissingCellPolicy.RETURN_BLANK_AS_NULL);
                                                // A blank state name adds nothing, which leaves the
                                                // row one value short so the size check drops it.
                                                if (cell != null) {
                                                    datosOrdered.add(cell2String(cell).toString());
                                                }
                                            } else if (vars.get(i1).equalsIgnoreCase("Descripcion")) {
                                                // For c_SubTipoRem the description comes from the
                                                // first header containing "remolque", otherwise from
                                                // the first containing "descripcion". HashMap
                                                // iteration order decides which header counts as
                                                // first when several match, and get() throws when
                                                // none does.
                                                Optional<Map.Entry<String, Integer>> opt = headers.entrySet().stream().filter(e -> finalCat instanceof c_SubTipoRem ? e.getKey().toLowerCase().contains("remolque") : e.getKey().toLowerCase().contains("descripcion")).findFirst();
                                                cell = ro.getCell(opt.get().getValue(), Row.MissingCellPolicy.RETURN_BLANK_AS_NULL);
                                                if (cell != null) {
                                                    datosOrdered.add(cell2String(cell).toString());
                                                }
                                            } else if (vars.get(i1).equalsIgnoreCase("ClaveTransporte")) {
                                                // Picks the first header containing "transporte",
                                                // matched as a substring rather than by exact name.
                                                cell = ro.getCell(headers.entrySet().stream().filter(e -> e.getKey().toLowerCase().contains("transporte")).findFirst().get().getValue(), Row.MissingCellPolicy.RETURN_BLANK_AS_NULL);
                                                if (cell != null) {
                                                    datosOrdered.add(cell2String(cell).toString());
                                                }
                                            } else if (vars.get(i1).equalsIgnoreCase("Clase")) {
                                                // Clase, Secundario, Ejes and Llantas use the same
                                                // substring lookup. A blank cell adds nothing, which
                                                // leaves the row short.
                                                cell = ro.getCell(headers.entrySet().stream().filter(e -> e.getKey().toLowerCase().contains("clase")).findFirst().get().getValue(), Row.MissingCellPolicy.RETURN_BLANK_AS_NULL);
                                                if (cell != null) {
                                                    datosOrdered.add(cell2String(cell).toString());
                                                }
                                            } else if (vars.get(i1).equalsIgnoreCase("Secundario")) {
                                                cell = ro.getCell(headers.entrySet().stream().filter(e -> e.getKey().toLowerCase().contains("secundario")).findFirst().get().getValue(), Row.MissingCellPolicy.RETURN_BLANK_AS_NULL);
                                                if (cell != null) {
                                                    datosOrdered.add(cell2String(cell).toString());
                                                }
                                            } else if (vars.get(i1).equalsIgnoreCase("Ejes")) {
                                                cell = ro.getCell(headers.entrySet().stream().filter(e -> e.getKey().toLowerCase().contains("ejes")).findFirst().get().getValue(), Row.MissingCellPolicy.RETURN_BLANK_AS_NULL);
                                                if (cell != null) {
                                                    datosOrdered.add(cell2String(cell).toString());
                                                }
                                            } else if (vars.get(i1).equalsIgnoreCase("Llantas")) {
                                                cell = ro.getCell(headers.entrySet().stream().filter(e -> e.getKey().toLowerCase().contains("llantas")).findFirst().get().getValue(), Row.MissingCellPolicy.RETURN_BLANK_AS_NULL);
                                                if (cell != null) {
                                                    datosOrdered.add(cell2String(cell).toString());
                                                }
                                            }
                                        } else {
                                            // When headers mention "clave", key fields ("c_")
                                            // always read column 0 instead of looking up their own
                                            // header.
                                            cell = headers.toString().toLowerCase().contains("clave") && vars.get(i1).toLowerCase().contains("c_")
                                                    ? ro.getCell(0, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL)
                                                    : ro.getCell(headers.get(vars.get(i1)), Row.MissingCellPolicy.RETURN_BLANK_AS_NULL);
                                            Object aux = cell2String(cell);
                                            if (aux != null) {
                                                // Exact "Sí", "Si" or "No" text becomes a Boolean;
                                                // any other text or date is kept as returned by
                                                // cell2String.
                                                if ((aux.equals("Sí") || aux.equals("Si"))) {
                                                    datosOrdered.add(Boolean.TRUE);
                                                } else if (( aux.equals("No"))) {
                                                    datosOrdered.add(Boolean.FALSE);
                                                } else {
                                                    datosOrdered.add(aux);
                                                }
                                            } else if (sheet.getSheetName().contains("c_ClaveUnidad") && i1 == 2) {
                                                datosOrdered.add(aux);
                                            }
                                        }
                                    }
                                    // Rows whose value count differs from the catalog's field
                                    // count are dropped without any message.
                                    if(datosOrdered.size()==cat.variableValues(cat).size()) {
                                        cat.setValues(cat, datosOrdered);
                                        // contains relies on equals, so rows that equal an earlier
                                        // row are stored once.
                                        if (!lista.contains(cat)) {
                                            lista.add(cat);
                                        }
                                    }
                                }
                            }
                        }
                        if (!lista.isEmpty()) {
                            // Pads the sheet name to 30 characters so the report columns line up:
                            // "c_Moneda" gets 22 trailing spaces. Longer names are left as they
                            // are.
                            StringBuilder catName = new StringBuilder(sheet.getSheetName());
                            while (catName.length() < 30) {
                                catName.append(" ");
                            }
                            // Saving comes before the summary line, so a failed save skips the
                            // line and jumps to the catch, which also abandons the remaining
                            // sheets.
                            saveCatalogoData(sheet.getSheetName(), resp, lista, false);
                            // addErrorDetallado is used here as the list of per-catalog success
                            // lines shown with the final message.
                            resp.addErrorDetallado(catName + "\t" + lista.size() + " registros.");
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends the whole load. The detail list is set to just the exception
            // message and success is set to false.
            e.printStackTrace();
            error = true;
            resp.setExito(false);
            resp.setErrorGeneral("Ocurrió un error al cargar los catálogos.");
            resp.setErroresDetallados(Stream.of(e.getMessage()).collect(Collectors.toList()));
        }
        // A cancelled run leaves success and the general message as this method last set them,
        // without forcing either outcome.
        if (!isCancelled() && !error) {
            properties.doubleProgressProperty().setValue(1);
            resp.setExito(true);
            resp.setErrorGeneral("Se han cargado los catálogos existosamente los siguientes catálogos.");
        }
        return resp;
    }

    /**
     * The caller passes only non-empty lists; the class of the first element selects the catalog
     * type given to the DAO.
     */
    private void saveCatalogoData(String tableName, Respuesta resp, List<CatalogoSAT> lista, boolean secondTime) throws Exception {
        try {
            System.out.println(tableName);
            CatalogosDAO.saveCatalogo(lista.get(0).getClass(), lista);
        } catch (Exception e) {
            List<String> vars = CatalogoSAT.variableNames(lista.get(0).getClass());
            // A missing table is detected only from the driver's message text, on the first
            // attempt. The retry passes secondTime as true, so a second failure is rethrown
            // instead of recursing again.
            if (e.getMessage().contains("Invalid object name '" + tableName.trim() + "'.") && !secondTime) {
                System.out.println("creando");
                try (Connection con = CFDiBD.getInstance().getConnection()) {
                    System.out.println("Conexión");
                    // One column per field, with types from getColumnType: fields "c_Moneda" and
                    // "Descripcion" give "c_Moneda varchar(12) not null primary key,Descripcion
                    // varchar(max)".
                    String columns = vars.stream().map(col -> col + " " + getColumnType(col)).collect(Collectors.joining(","));
                    // The table name is the sheet name as passed, inserted into the statement
                    // text.
                    String sql = "create table " + tableName + " (" + columns + ")";
                    System.out.println(sql);
                    con.createQuery(sql).executeUpdate();
                    // The retry runs while this connection is still open; the connection closes
                    // once the retry returns or throws.
                    saveCatalogoData(tableName, resp, lista, true);
                }
            } else {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Rules are checked in order and the first match wins. "FechaInicioVigencia" gives datetime,
     * while a name starting with "c_" is always the primary key, even if it also contains "fecha".
     */
    private String getColumnType(String column) {
        System.out.println(column);
        if (column.toLowerCase().startsWith("c_")) {
            return "varchar(12) not null primary key";
        } else if (column.toLowerCase().contains("fecha")) {
            return "datetime";
        } else if (column.toLowerCase().contains("fisica") || column.toLowerCase().contains("moral")) {
            return "bit";
        } else {
            return "varchar(max)";
        }
    }


    /**
     * Extrae el valor de la celda como texto o como fecha
     *
     * @param c Celda que se extraera el valor
     * @return valor de la celda, o null si no tiene
     */
    private Object cell2String(final Cell c) {
        Object result = null;
        if (c != null) {
            try {
                // A cell takes the date path when it is numeric with a date format, or when its
                // displayed text passes isFechaCatExcel.
                if ((c.getCellTypeEnum() == CellType.NUMERIC && HSSFDateUtil.isCellDateFormatted(c))
                        || new ValidacionesRegex().isFechaCatExcel(new DataFormatter().formatCellValue(c))) {
                    try {
                        // Gets the cell's date, formats it with Util.getFecha and parses that
                        // string back into a LocalDate with Util.DATEFORMATTER.
                        result = LocalDate.parse(Util.getFecha(c.getDateCellValue()), Util.DATEFORMATTER);
                    } catch (Exception e) {
                        // Reached when reading the cell as a date fails, as with date-like text.
                        // The parts split on "/" are reversed, so "01/12/2017" becomes
                        // "2017-12-01" before parsing. Text not in three parts is returned as is.
                        String aux = new DataFormatter().formatCellValue(c);
                        if (new ValidacionesRegex().isFechaCatExcel(aux)) {
                            String[] invert = aux.split("/");
                            if (invert.length == 3) {
                                aux = invert[2] + '-' + invert[1] + '-' + invert[0];
                                result = LocalDate.parse(aux, Util.DATEFORMATTER);
                            } else {
                                result = aux;
                            }
                        } else {
                            result = aux;
                        }
                    }
                } else {
                    // Any other cell returns its value formatted as text, as DataFormatter renders
                    // it.
                    result = new DataFormatter().formatCellValue(c);
                }
            } catch (Exception e) {
                // The error is logged and shown in a dialog. result stays null, so callers treat
                // the cell as blank.
                logger.error("Error al leer el valor de una celda.", e);
                OpenCorasaDialogs.openStackTrace("Error al leer el valor de una celda.", e);
            }
        }

        // Only text results are cleaned; LocalDate values pass through unchanged.
        if (result instanceof String)
            result = prepararLinea(result);
        return result;
    }
}
