/*
 * Adapts a finished PdfDocument to the print framework: each onLayout and onWrite call becomes a
 * Runnable built by the subclass, which then runs on one private worker thread. Because that
 * executor has a single thread, jobs run strictly in call order, so a write never overlaps a
 * layout. onFinish queues the document close behind any pending jobs and then shuts the executor
 * down, so no job can be submitted after it.
 */
package de.evlator.pdf

import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Print adapter for a finished [PdfDocument] that runs layout and write on a worker thread, one
 * job after the other, as jobs built by the subclass. The document is closed when printing ends.
 */
abstract class ThreadedPrintDocumentAdapter(private val document: PdfDocument) : PrintDocumentAdapter() {

    /**
     * A single thread; the ordering of layout, write and close depends on it.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    abstract fun buildLayoutJob(oldAttributes: PrintAttributes?, newAttributes: PrintAttributes, cancellationSignal: CancellationSignal?, callback: LayoutResultCallback?, extras: Bundle?): LayoutJob

    abstract fun buildWriteJob(document: PdfDocument, pages: Array<PageRange>, destination: ParcelFileDescriptor, cancellationSignal: CancellationSignal?, callback: WriteResultCallback?): WriteJob

    override fun onLayout(oldAttributes: PrintAttributes?, newAttributes: PrintAttributes, cancellationSignal: CancellationSignal?, callback: LayoutResultCallback?, extras: Bundle?) {
        executor.execute(buildLayoutJob(oldAttributes, newAttributes, cancellationSignal, callback, extras))
    }

    override fun onWrite(pages: Array<PageRange>, destination: ParcelFileDescriptor, cancellationSignal: CancellationSignal?, callback: WriteResultCallback?) {
        executor.execute(buildWriteJob(document, pages, destination, cancellationSignal, callback))
    }

    override fun onFinish() {
        // after the jobs still queued
        executor.execute { document.close() }
        // shutdown lets the queued jobs, the close included, finish but rejects any later execute
        // call.
        executor.shutdown()
    }

    abstract class LayoutJob(val oldAttributes: PrintAttributes?, val newAttributes: PrintAttributes, val cancellationSignal: CancellationSignal?, val callback: PrintDocumentAdapter.LayoutResultCallback?, val extras: Bundle?) : Runnable

    abstract class WriteJob(val document: PdfDocument, val pages: Array<PageRange>, val destination: ParcelFileDescriptor, val cancellationSignal: CancellationSignal?, val callback: PrintDocumentAdapter.WriteResultCallback?) : Runnable
}
