package it.weblink.Utils;

import android.content.Context;
import android.database.Cursor;

import it.weblink.dbmanager.DataBaseHelper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class WorkingDayCalendar {

    /**
     * Compared as whole "dd-MM-yyyy" strings with the year included, so only these exact dates are
     * skipped.
     */
    private static final String[] holidays = new String[]{"01-01-2015", "25-12-2015", "15-08-2015"};
    /**
     * 24 * 60 * 60 * 1000 = 86400000 ms in one day.
     */
    public static final long H24_IN_MILLIS = 86400000;


    /**
     * Reads the ShipDays column for the current language. If that query gives no row, the IT
     * column is read instead. If there is still no row, 0 is returned.
     */
    public static int getOrderShipDays (Context ctx) {
        DataBaseHelper db = new DataBaseHelper(ctx, "products");
        db.open();
        Cursor c = db.select("Parameters", new String[] {"ShipDays_"+Procedure.getLanguage()}, null, null, null, null);
        if(!c.moveToFirst()){
            c.close();
            c = db.select("Parameters", new String[] {"ShipDays_IT"}, null, null, null, null);
        }
        int days = 0;
        if(c.moveToFirst()){
            days = c.getInt(0);
        }
        c.close();
        db.close();
        return days;
    }

    /**
     * Same lookup as getOrderShipDays, on the GG_previsti_prenot columns.
     */
    public static int getPrenotazioneShipDays (Context ctx) {
        DataBaseHelper db = new DataBaseHelper(ctx, "products");
        db.open();
        Cursor c = db.select("Parameters", new String[] {"GG_previsti_prenot_"+Procedure.getLanguage()}, null, null, null, null);
        if(!c.moveToFirst()){
            // GG previsti per la lingua di default
            c.close();
            c = db.select("Parameters", new String[] {"GG_previsti_prenot_IT"}, null, null, null, null);
        }
        int days = 0;
        if(c.moveToFirst()){
            days = c.getInt(0);
        }
        c.close();
        db.close();
        return days;
    }

    /**
     * Esempio: c'è il giorno 2004-10-29 (venerdi) e si sommano 3 gg lavorativi
     * il 2004-10-30 è sabato FINE; quindi passo al domenica che è ancora fine; quindi passo al lunedi lavorativo dove tolgo un gg di skip(il primo)
     * così ragionando al martedi succede lo stesso dove tolgo un gg di skip (il secondo) così ora ho il mercoledi che quindi va bene.
     *
     * @param date Data da cui partire
     * @param dayToAdvance numero di giorni da sommare
     * @param toFormat Formato della data da restituire
     * @return Ritorna la data sommata $dayToAdvance nel formato $toFormat
     */
    public static String addBusinessDaysToDate(Calendar date, int dayToAdvance, String toFormat) {
        // Each step first moves off weekends and holidays, then adds one day. The Calendar passed
        // in is changed in place and returned.
        for(int i = 0; i<dayToAdvance; ++i) {
            date = ensureDateIsWeekday(date);
            date = ensureDateIsntHoliday(date, holidays);
            date = addDaysToDate(date, 1);
        }
        // The result is normalised too. With dayToAdvance 0, a Saturday start returns the
        // following Monday, unless that Monday is a holiday.
        date = ensureDateIsWeekday(date);
        date = ensureDateIsntHoliday(date, holidays);
        return Procedure.getStringFromDate(date.getTime(), toFormat);
    }
    /**
     * Esempio: c'è il giorno 2004-10-29 (venerdi) e si sommano 3 gg lavorativi
     * il 2004-10-30 è sabato FINE; quindi passo al domenica che è ancora fine; quindi passo al lunedi lavorativo dove tolgo un gg di skip(il primo)
     * così ragionando al martedi succede lo stesso dove tolgo un gg di skip (il secondo) così ora ho il mercoledi che quindi va bene.
     *
     * @param dateString Stringa rappresentarte la data da cui partire
     * @param fromFormat Formato della stringa $dateString
     * @param dayToAdvance numero di giorni da sommare

     * @param toFormat es. "dd-MM-yyyy"
     * @return Ritorna la data sommata $dayToAdvance nel formato $toFormat
     */
    public static String addBusinessDaysToDateString(String dateString, int dayToAdvance, String fromFormat, String toFormat) {
        Date d = Procedure.getDateFromString(dateString, fromFormat);
        // Calendar.getInstance uses the default time zone and locale.
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return addBusinessDaysToDate(c, dayToAdvance, toFormat);
    }

    private static Calendar ensureDateIsWeekday(Calendar date){
        while(date.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || date.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY){
            date = addDaysToDate(date,1);
        }
        return date;
    }

    //holidays: formato accettato: "dd-MM-yyyy"
    private static Calendar ensureDateIsntHoliday(Calendar date, String[] holidays){
        // The format must match the holidays array, otherwise no date ever matches.
        while(Arrays.asList(holidays).contains(Procedure.getStringFromDate(date.getTime(), "dd-MM-yyyy"))){
            date = addDaysToDate(date,1);
        }
        return date;
    }

    private static Calendar addDaysToDate(Calendar date, int daysToAdd){
        date.add(Calendar.DATE, daysToAdd);
        return date;
    }
    /**
     * Controlla se una data cade tra altre 2 date
     * @param date data da testare
     * @param start inizio intervallo
     * @param end fine intervallo
     * @param endpointsIncluded se true, $date viene considerata come "inside" se risulta interna all'intervallo + i suoi estremi
     * @return True se $date cade nell'intervallo ($start, $end), false altrimenti
     */
    public static boolean dateIsBetween(Date date, Date start, Date end, boolean endpointsIncluded){
        // When inclusive, a date equal to start or end counts as inside; when exclusive, it does
        // not. If start is after end, both branches return false.
        if(endpointsIncluded) {
            return !(date.before(start) || date.after(end));
        }else{
            return date.after(start) && date.before(end);
        }
    }

}
