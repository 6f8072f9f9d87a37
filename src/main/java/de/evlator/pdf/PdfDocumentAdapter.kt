/*
 * Feeds an already built PdfDocument to the Android print framework by turning each layout and
 * write request into a job object that the ThreadedPrintDocumentAdapter base receives from the two
 * build methods. The layout job only reports document metadata and never measures pages. The write
 * job streams the whole document to the destination descriptor, whatever page ranges were asked
 * for.
 */
package de.evlator.pdf

import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo

import de.evlator.util.Log

import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

/**
 * PDF Document Adapter
 */
class PdfDocumentAdapter(document: PdfDocument) : ThreadedPrintDocumentAdapter(document) {

    override fun buildLayoutJob(oldAttributes: PrintAttributes?, newAttributes: PrintAttributes, cancellationSignal: CancellationSignal?, callback: LayoutResultCallback?, extras: Bundle?): LayoutJob {
        return PdfLayoutJob(oldAttributes, newAttributes, cancellationSignal, callback, extras)
    }

    override fun buildWriteJob(document: PdfDocument, pages: Array<PageRange>, destination: ParcelFileDescriptor, cancellationSignal: CancellationSignal?, callback: WriteResultCallback?): WriteJob {
        return PdfWriteJob(document, pages, destination, cancellationSignal, callback)
    }

    companion object {

        private const val TAG = "PdfDocumentAdapter"

        /**
         * Layout Job
         */
        private class PdfLayoutJob(oldAttributes: PrintAttributes?, newAttributes: PrintAttributes, cancellationSignal: CancellationSignal?, callback: LayoutResultCallback?, extras: Bundle?) : LayoutJob(oldAttributes, newAttributes, cancellationSignal, callback, extras) {

            /**
             * A cancelled layout is reported as cancelled and nothing else, so no document info is
             * built for that pass.
             */
            override fun run() {
                if (cancellationSignal?.isCanceled == true) {
                    callback?.onLayoutCancelled()
                }
                else {
                    val documentInfoBuilder: PrintDocumentInfo.Builder = PrintDocumentInfo.Builder("Eat Club")
                    // The page count is left unknown because this job never counts the document's
                    // pages.
                    documentInfoBuilder.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                    documentInfoBuilder.build()

                    // The layout counts as changed whenever the attributes differ, so the first
                    // pass, where oldAttributes is null, always reports a change.
                    callback?.onLayoutFinished(documentInfoBuilder.build(), newAttributes != oldAttributes);
                }

            }
        }

        /**
         * Write Job
         */
        private class PdfWriteJob(document: PdfDocument, pages: Array<PageRange>, destination: ParcelFileDescriptor, cancellationSignal: CancellationSignal?, callback: WriteResultCallback?) : WriteJob(document, pages, destination, cancellationSignal, callback) {

            override fun run() {

                var out: OutputStream? = null
                try {
                    // If opening the stream throws, out stays null and the catch reports the
                    // failure.
                    out = FileOutputStream(destination.fileDescriptor)

                    // The requested pages are ignored, and every page is written.
                    document.writeTo(out)

                    // Cancellation is checked only after the full write, so a cancelled job still
                    // writes its bytes first.
                    if (cancellationSignal?.isCanceled == true) {
                        callback?.onWriteCancelled()
                    }
                    else {
                        // Reports ALL_PAGES because the whole document was written, not just the
                        // requested ranges.
                        callback?.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
                    }

                } catch (e: Exception) {
                    // The message may be null for exceptions without one.
                    callback?.onWriteFailed(e.message)
                    Log.e(TAG, "Error printing PDF", e)

                } finally {
                    try {
                        // Closing in finally also releases the stream when writeTo threw; out is
                        // null when the constructor failed.
                        out?.close()
                    } catch (e: IOException) {
                        Log.e(TAG, "Error cleaning up from printing PDF", e)
                    }
                }

            }
        }

    }

}
