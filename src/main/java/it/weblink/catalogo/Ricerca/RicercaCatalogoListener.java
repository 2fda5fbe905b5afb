/*
 * Receives a finished search's adapter, or null, on the UI thread.
 */
package it.weblink.catalogo.Ricerca;

public interface RicercaCatalogoListener
{
    public void ricercaCatalogoCompletata(RicercaCatalogoCella adapter);
}
