package menu;

import android.widget.ListView;

import start.AppHarness;

/** Clicks a row of CenterView's left menu or of its agent list as a user taps it. */
final class MenuClicks {

    private MenuClicks() {}

    static void clickRow(CenterView cv, String tipo) {
        click(cv.leftFragment.lista, cv.leftFragment.tipi.indexOf(tipo), tipo);
    }

    static void clickAgentRow(CenterView cv, String tipo) {
        click(cv.leftFragment.listaAgente, cv.leftFragment.tipiAgente.indexOf(tipo), tipo);
    }

    static void click(ListView list, int position, String tipo) {
        if (position < 0)
            throw new AssertionError("no menu row " + tipo);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        AppHarness.idle();
    }
}
