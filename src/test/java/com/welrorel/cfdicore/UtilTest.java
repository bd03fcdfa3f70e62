/*
 * Fixes the behaviour of Util's static helpers through concrete input and output pairs. It covers
 * splitting series from folio, recognising number and int strings, formatting money, parsing dates
 * and counting days between them, and reading, writing and moving text files.
 */
package com.welrorel.cfdicore;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilTest {

    @Test
    void separaSerieYFolio() {
        // Leading letters become the series and the rest the folio. Surrounding spaces and a
        // hyphen are dropped, and a missing part comes back as "". Null input gives two empty
        // strings, not null.
        assertArrayEquals(new String[]{"A", "123"}, Util.separarSerieFolio("A123"));
        assertArrayEquals(new String[]{"FAC", "7"}, Util.separarSerieFolio(" FAC-7 "));
        assertArrayEquals(new String[]{"", "55"}, Util.separarSerieFolio("55"));
        assertArrayEquals(new String[]{"B", ""}, Util.separarSerieFolio("B"));
        assertArrayEquals(new String[]{"", ""}, Util.separarSerieFolio(null));
    }

    @Test
    void numerosQueSeLeen() {
        // Each accepted string is also parsed by BigDecimal, so anything isNumero accepts must be
        // parseable. ".5", with no leading digit, is accepted.
        for (String s : new String[]{"12", "-3.50", "0.5", ".5"}) {
            assertTrue(Util.isNumero(s), s);
            new BigDecimal(s);
        }
        // The literal "null", thousands separators, exponent form and leading spaces are all
        // rejected, even though BigDecimal would parse "1e3".
        for (String s : new String[]{null, "", "null", "1,000", "1e3", " 1"}) {
            assertFalse(Util.isNumero(s), s);
        }
        // 2147483647 is Integer.MAX_VALUE and passes. The next value up, 2147483648, overflows int
        // and is rejected, and so is "1.0".
        assertTrue(Util.isEntero("2147483647"));
        assertTrue(Util.isEntero("-14"));
        for (String s : new String[]{null, "", "1.0", "2147483648", "12a"}) {
            assertFalse(Util.isEntero(s), s);
        }
    }

    @Test
    void formatoDeMoneda() {
        assertEquals("$1,234.50", Util.tryCurrency("1234.5"));
        // A half cent rounds up to $0.01, so rounding to two places does not go half-even or down.
        assertEquals("$0.01", Util.tryCurrency("0.005"));
        assertEquals("$1,000,000.00", Util.tryCurrency(new BigDecimal("1000000")));
        assertEquals("", Util.tryCurrency((BigDecimal) null));
        // Text that is not a number comes back unchanged, while a null BigDecimal gives "".
        assertEquals("abc", Util.tryCurrency("abc"));
        // what CfdiCorasaProperties does with a credit count
        assertEquals("1,234", Util.tryCurrency("1234").replace("$", "").split("\\.")[0]);
    }

    @Test
    void fechasYDias() throws Exception {
        // java.sql.Date.valueOf gives the local midnight of that day, typed as a java.util.Date.
        java.util.Date d = java.sql.Date.valueOf(LocalDate.of(2017, 1, 31));
        assertEquals(LocalDate.of(2017, 1, 31), LocalDate.parse(Util.getFecha(d), Util.DATEFORMATTER));
        // DATEFORMATTER accepts one-digit months and days, so "2017-2-1" parses.
        assertEquals(LocalDate.of(2017, 2, 1), LocalDate.parse("2017-2-1", Util.DATEFORMATTER));
        // The later date comes first. From 31 January to 2 March 2017 is 28 days of February plus
        // 2, which makes 30.
        assertEquals(30, Util.difDatesDays(java.sql.Date.valueOf(LocalDate.of(2017, 3, 2)), d));
    }

    @Test
    void archivos(@TempDir Path dir) throws Exception {
        File f = dir.resolve("a.txt").toFile();
        // The round trip with "ñandú" shows that non-ASCII text comes back unchanged from write to
        // read.
        Util.writeFile(f, "uno\nñandú");
        assertEquals("uno\nñandú", Util.readFile(f));
        String destino = dir + File.separator + "Errores" + File.separator + "a.txt";
        // The Errores folder does not exist yet, so the move has to create it. The third argument
        // is a reason text.
        Util.moveFile(f.getPath(), destino, "801 ya timbrado");
        assertFalse(f.exists());
        assertEquals("uno\nñandú", Util.readFile(new File(destino)));
        // A null destination throws IOException. The two-argument overload, given a source that is
        // already gone, throws UncheckedIOException and leaves the earlier moved file in place.
        assertThrows(java.io.IOException.class, () -> Util.moveFile(destino, null, ""));
        assertThrows(UncheckedIOException.class, () -> Util.moveFile(f.getPath(), destino));
        assertTrue(Files.exists(Path.of(destino)));
    }
}
