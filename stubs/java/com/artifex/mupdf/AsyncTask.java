/*
 * Stand-in for MuPDF (com.artifex.mupdf, native PDF viewer library): its copy of Android's
 * AsyncTask is simply Android's own.
 */
package com.artifex.mupdf;

public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
