/*
 * Checks DiscountCalculator against a small products database built before each test. The database
 * holds one Canale row, one Canvass row with three quantity tiers and one Pallet row with two
 * tiers, all for product ART. Each test passes the calculator a JSON object of string parameters.
 * It compares the discounted total with the product of every percentage taken off in turn, and
 * checks the current and next tier values.
 */
package it.weblink.sconti;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import it.weblink.Utils.SharedData;

@RunWith(RobolectricTestRunner.class)
public class DiscountCalculatorTest {

    private Context ctx;

    @Before
    public void productsDatabase() {
        // Points SharedData.appDir at the app's files directory and writes the tables to
        // databases/products under it. The calculator receives only the context and the
        // parameters, never a path.
        ctx = RuntimeEnvironment.getApplication();
        SharedData.appDir = ctx.getFilesDir().getPath();
        File dir = new File(SharedData.appDir, "databases");
        dir.mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "products"), null);
        db.execSQL("CREATE TABLE Canale (catstat TEXT, codgm TEXT, Sconto REAL)");
        db.execSQL("CREATE TABLE Canvass (catstat TEXT, codart TEXT, codprov TEXT,"
                + " Dadata1 TEXT, Adata1 TEXT, Daqta1 REAL, Aqta1 REAL, Sconto1 REAL,"
                + " Dadata2 TEXT, Adata2 TEXT, Daqta2 REAL, Aqta2 REAL, Sconto2 REAL,"
                + " Dadata3 TEXT, Adata3 TEXT, Daqta3 REAL, Aqta3 REAL, Sconto3 REAL)");
        db.execSQL("CREATE TABLE Pallet (codart TEXT, Daqta1 INTEGER, Aqta1 INTEGER, Sconto1 REAL,"
                + " Daqta2 INTEGER, Aqta2 INTEGER, Sconto2 REAL)");
        db.execSQL("INSERT INTO Canale VALUES ('C1', 'GM', 5)");
        // Canvass tiers are 1 to 9 at 2%, 10 to 49 at 4% and 50 to 99 at 8%, and the third tier's
        // date range has already ended. Pallet tiers are 1 to 20 at 2% and 21 to 50 at 3%.
        db.execSQL("INSERT INTO Canvass VALUES ('C1', 'ART', 'MI',"
                + " '2000-01-01 00:00:00', '2099-12-31 00:00:00', 1, 9, 2,"
                + " '2000-01-01 00:00:00', '2099-12-31 00:00:00', 10, 49, 4,"
                + " '2000-01-01 00:00:00', '2000-12-31 00:00:00', 50, 99, 8)");
        db.execSQL("INSERT INTO Pallet VALUES ('ART', 1, 20, 2, 21, 50, 3)");
        db.close();
    }

    /**
     * Every value is passed as a string. Price is 100, promo is 10, and the three customer
     * discounts are 10, 20 and 50. Product ART and the keys C1, MI and GM match the seeded rows.
     */
    private JSONObject params(String qty) throws Exception {
        return new JSONObject()
                .put(DiscountCalculator.SLProductId, "ART").put(DiscountCalculator.SLQty, qty)
                .put(DiscountCalculator.SLPrice, "100").put(DiscountCalculator.SLCatStat, "C1")
                .put(DiscountCalculator.SLCodProvince, "MI").put(DiscountCalculator.SLCodgm, "GM")
                .put(DiscountCalculator.SLPromoDiscount, "10").put(DiscountCalculator.SLDiscount1, "10")
                .put(DiscountCalculator.SLDiscount2, "20").put(DiscountCalculator.SLDiscount3, "50");
    }

    @Test
    public void discountsCascadeFromTheProductsDatabase() throws Exception {
        DiscountCalculator calc = new DiscountCalculator(ctx, params("10"));
        // promo 10, canale 5, canvass tier 2 4, customer D1 10 (once), D2 20, D3 50, pallet tier 1 2
        double expected = 1000 * 0.90 * 0.95 * 0.96 * 0.90 * 0.80 * 0.50 * 0.98;
        // Worked: 1000 x 0.90 = 900, x 0.95 = 855, x 0.96 = 820.8, x 0.90 = 738.72, x 0.80 =
        // 590.976, x 0.50 = 295.488, x 0.98 = 289.57824.
        assertEquals(expected, calc.getAdvancedDiscountsFromParams(), 1e-6);
        assertEquals(4, calc.getDiscountCanvass(), 0);
        // tier 3 has expired, so no next canvass goal is offered
        assertEquals(0, calc.getNextDiscountCanvass(), 0);
        // The next pallet tier starts at quantity 21 with 3%.
        assertEquals(3, calc.getNextDiscountPallet(), 0);
        assertEquals(21, calc.getQtaNextDiscountPallet(), 0);
    }

    @Test
    public void aQuantityAboveEveryTierGetsTheLastPalletAndNoCanvass() throws Exception {
        DiscountCalculator calc = new DiscountCalculator(ctx, params("60"));
        // Quantity 60 is past canvass tier 2, and tier 3 has ended, so no canvass factor applies.
        // It is also past every pallet tier, yet the last tier's 3% still applies: 6000 x 0.90 x
        // 0.95 x 0.90 x 0.80 x 0.50 x 0.97 = 1791.396.
        double expected = 6000 * 0.90 * 0.95 * 0.90 * 0.80 * 0.50 * 0.97;
        assertEquals(expected, calc.getAdvancedDiscountsFromParams(), 1e-6);
        assertEquals(0, calc.getDiscountCanvass(), 0);
        assertEquals(3, calc.getDiscountPallet(), 0);
    }
}
