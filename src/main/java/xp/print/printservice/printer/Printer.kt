/*
 * Queues print jobs for one printer and streams each one to it as raster image data, over an
 * output stream that subclasses open. Jobs and raw byte arrays are wrapped in PrintTask objects,
 * kept in taskList and pushed into a serialized processor. The taskFlow chain prepares each task
 * on the main thread, converts tasks one at a time, and writes the result on an io thread through
 * sendData2. The subscriber in startProcess then finishes, cancels or fails the task. The stream
 * is opened lazily under outputStreamObject and closed by a timer a set number of seconds after
 * its last use.
 */
package xp.print.printservice.printer

import android.graphics.Bitmap
import android.graphics.Color
import android.preference.PreferenceManager
import android.printservice.PrintJob
import android.util.Log

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.processors.PublishProcessor
import io.reactivex.schedulers.Schedulers

import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.TimeUnit

import xp.print.printservice.App
import xp.print.printservice.BuildConfig
import xp.print.printservice.model.data.PrinterAttr

/**
 * Subclasses supply the transport through openPrinter, verifyPrinter and the state tracking hooks;
 * two printers are equal when their mName matches.
 */
abstract class Printer(val mName: String, var mAttr: PrinterAttr) {
    private val TAG = "Printer"
    protected val DEBUG = BuildConfig.DEBUG
    /**
     * sendData2 reads this on an io thread while the close timer and remove clear it elsewhere,
     * hence volatile; getOutputStream and closeOutputStream change it only while holding
     * outputStreamObject.
     */
    @Volatile
    internal var mOutputStream: OutputStream? = null
    val outputStreamObject = Object()
    private var disposable: Disposable? = null
    private var closeDisposable: Disposable? = null
    private val scheduler = PrinterManager.scheduler
    /**
     * A PublishProcessor delivers only tasks pushed while a subscription exists, so enqueue calls
     * startProcess before pushing, and taskList is pushed again after every resubscribe.
     */
    private val taskProcessor = PublishProcessor.create<PrintTask>().toSerialized()
    private val taskList = ArrayList<PrintTask>()
    /**
     * The size is computed once at construction as media size / 1000 times dpi, so a later change
     * to mAttr does not resize output; a width of 2000 at 203 dpi gives 406 dots.
     */
    private var mPrintWidth = (mAttr.mediaWidth.toFloat() / 1000.0 * mAttr.dpi).toInt()
    private var mPrintHeight = (mAttr.mediaHeight.toFloat() / 1000.0 * mAttr.dpi).toInt()
    /**
     * Set on the io thread by sendData2 and cleared by the subscriber, so the handlers know which
     * task was being written.
     */
    private var curTask: PrintTask? = null
    /**
     * Holds up to 10 waiting tasks, and an overflow ends the flow with an error once the buffered
     * tasks are delivered. concatMap converts one task fully before the next starts, so data
     * reaches the printer in enqueue order. The writes run on an io thread and the results come
     * back to the main thread.
     */
    private var taskFlow = taskProcessor.onBackpressureBuffer(
            10, true)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { it.preparePrintJob() }
            .concatMap { it.convertPdfToDitherBmp(scheduler, mPrintWidth, mPrintHeight) }
            .observeOn(Schedulers.io())
            .map { (first, second) -> this@Printer.sendData2(first, second) }
            .observeOn(AndroidSchedulers.mainThread())

    fun getDisposable(): Disposable? {
        return disposable
    }

    fun setDisposable(disposable: Disposable?) {
        this.disposable = disposable
    }

    fun getCloseDisposable(): Disposable? {
        return closeDisposable
    }

    fun setCloseDisposable(closeDisposable: Disposable?) {
        this.closeDisposable = closeDisposable
    }

    /**
     * Subscribes only when no live subscription exists, so repeated calls from enqueue leave a
     * running flow alone.
     */
    private fun startProcess() {
        if (null == disposable || disposable!!.isDisposed) {
            disposable = taskFlow.subscribe(
                    {
                        if (DEBUG)
                            Log.i(TAG, "print -> onNext:" + it.totalPage)
                        // totalPage is lowered once per copy sent in sendData2, so zero or less
                        // means every copy has been written. A cancelled task ends here too.
                        if (it.cancel)
                            it.cancelPrintJob()
                        if (it.totalPage <= 0 || it.cancel) {
                            it.finishPrintJob()
                            //remove after finish
                            taskList.remove(it)
                            curTask = null
                            // Restarts the close timer, so the stream stays open if the next task
                            // arrives within the delay.
                            closePrinterDelay()
                        }
                    },
                    {
                        if (DEBUG)
                            Log.i(TAG, "print -> onError:" + it.message)
                        // Fail the current job. Before its first data is sent, that is the oldest
                        // task still queued, because tasks are converted in order.
                        val failed = curTask ?: taskList.firstOrNull()
                        failed?.failPrintJob(it.message
                                ?: "known error")
                        taskList.remove(failed)
                        curTask = null
                        closeOutputStream()
                        // The flow has ended, so it is resubscribed and the tasks queued behind
                        // the failed one are pushed again, as on completion.
                        startProcess()
                        taskList.forEach {
                            taskProcessor.onNext(it)
                        }
                    }
                    , {
                if (DEBUG)
                    Log.i(TAG, "print -> onComplete")
                // A completed flow treats the task that was being written as cancelled.
                curTask?.cancelPrintJob()
                taskList.remove(curTask)
                curTask = null
                closePrinterDelay()
                //restart and re-emit the pending tasks
                startProcess()
                taskList.forEach {
                    taskProcessor.onNext(it)
                }
            }
            )
        }
    }

    /**
     * Both enqueue overloads register the task and push it at once; a running flow picks it up
     * after the tasks ahead of it.
     */
    fun enqueue(job: ByteArray) {
        startProcess()
        val task = PrintTask(job)
        // The duplicate check relies on PrintTask equality, and the task is pushed to the flow
        // even when an equal one is already listed.
        if (!taskList.contains(task))
            taskList.add(task)
        if (DEBUG)
            Log.e(TAG, "printer enqueue byte array " + job.size)
        taskProcessor.onNext(task)
    }

    fun enqueue(job: PrintJob) {
        startProcess()
        val task = PrintTask(job)
        if (!taskList.contains(task))
            taskList.add(task)
        if (DEBUG)
            Log.e(TAG, "printer enqueue print job " + job.info)
        taskProcessor.onNext(task)
    }

    fun cancel(job: PrintJob) {
        // Only sets the flag; the subscriber cancels and drops the task when that task's result
        // arrives, and a job not in taskList is ignored.
        taskList.find { it.printJob == job }?.let { it.cancel = true }
    }

    /**
     * Stops the close timer and the flow, forgets all queued tasks and closes the stream at once,
     * swallowing any close error.
     */
    open fun remove() {
        if (null != closeDisposable) {
            if (null != closeDisposable && !closeDisposable!!.isDisposed)
                closeDisposable!!.dispose()
        }
        if (null != disposable) {
            disposable!!.dispose()
        }
        taskList.clear()
        try {
            if (DEBUG)
                Log.e(TAG, "printer close")
            mOutputStream?.close()
        } catch (e: Exception) {
        }

        mOutputStream = null
    }

    abstract fun startTrackPrinterState()
    abstract fun stopTrackPrinterState()

    @Throws(InterruptedException::class)
    abstract fun openPrinter(): OutputStream?
    abstract fun verifyPrinter(): Boolean

    @Throws(InterruptedException::class)
    fun getOutputStream(): OutputStream? {
        // Disposing the pending close first keeps the timer from closing a stream that is about to
        // be written. openPrinter runs only when no stream is held, and a null result leaves the
        // field null for the next try.
        return synchronized(outputStreamObject) {
            if (null != closeDisposable && !closeDisposable!!.isDisposed)
                closeDisposable!!.dispose()
            if (null == mOutputStream)
                mOutputStream = openPrinter()
            mOutputStream
        }
    }

    @Throws(InterruptedException::class)
    fun checkConnection(): OutputStream? {
        // Opens the stream if needed and then schedules its close, so a check does not hold the
        // connection open.
        val outputstream = getOutputStream()
        if (null != outputstream) {
            closePrinterDelay()
        }
        return outputstream
    }

    @Synchronized
    protected fun closeOutputStream() {
        // A failed close still drops the stream, so the next print opens a new one.
        synchronized(outputStreamObject, {
            try {
                mOutputStream?.close()
            } catch (e: IOException) {
            }
            mOutputStream = null
        })
    }

    fun closePrinterDelay() {
        //delay close socket
        val disconnectDelay = PreferenceManager.getDefaultSharedPreferences(App.appcontext).getString("disconnectDelay", "20")!!.toLong()
        if (null != closeDisposable) {
            if (null != closeDisposable && !closeDisposable!!.isDisposed)
                closeDisposable!!.dispose()
        }
        // Replacing any earlier timer means the stream closes disconnectDelay seconds after the
        // last call, not the first.
        closeDisposable = Single.just(1).delay(disconnectDelay, TimeUnit.SECONDS)
                .observeOn(Schedulers.io()).subscribe({
                    closeOutputStream()
                    if (DEBUG) {
                        Log.e(TAG, "printer close delay success")
                    }
                }, {
                    Log.e(TAG, "printer close delay error")
                })
    }

    /**
     * Cuts trailing white rows and appends 240 white rows. With width 384 and the last non-white
     * pixel at index 1000, index becomes 1001 and is rounded up to 1152, so 3 rows are kept and
     * the result is 243 rows high. An all-white image keeps all its rows.
     */
    private fun removeBlankTail(bitmap: Bitmap): Bitmap {
        val width = bitmap.width
        val height = bitmap.height

        val pixels = IntArray(width * height) // get pixel array from source

        var index = pixels.size

        // blank rows kept after the last printed row
        val blankRows = 240
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        // Scans backwards for the last pixel that is not exactly Color.WHITE.
        for (i in pixels.size - 1 downTo 0) {
            if (pixels[i] != Color.WHITE) {
                index = i + 1
                break
            }

        }

        val lastRowIndex = index % width

        if (lastRowIndex != 0) {
            // Rounds up to the end of that row, so the row with the last printed pixel is kept
            // whole.
            index = (index / width + 1) * width
        }

        if (index > pixels.size) {
            index = pixels.size
        }

        val newPixels = IntArray(width * (index / width + blankRows))

        // Indexes past the source pixels form the added white tail.
        for (i in 0 until width * (index / width + blankRows)) {
            if (i < pixels.size)
                newPixels[i] = pixels[i]
            else
                newPixels[i] = Color.WHITE
        }

        val newBmp = Bitmap.createBitmap(width, newPixels.size / width, Bitmap.Config.RGB_565)

        newBmp.setPixels(newPixels, 0, newBmp.width, 0, 0, newBmp.width, newBmp.height)

        return newBmp
    }

    @Throws(InterruptedException::class)
    private fun sendData2(printTask: PrintTask, originData: Any?): PrintTask {
        // The error handler fails curTask, so it is set before anything of the task is written.
        curTask = printTask
        // Raw bytes are written once as they are; neither copy nor totalPage is used in this
        // branch.
        if (originData is ByteArray) {
            val printdata = originData
            val outputStream = getOutputStream()
                    ?: throw Throwable("IOException: cannot connect to Printer")
            try {
                if (DEBUG)
                    Log.e(TAG, "sendData2 ${printdata.size} in ${Thread.currentThread().name}")
                outputStream.write(printdata)
                return printTask
            } catch (e: IOException) {
                // Thrown errors end taskFlow and reach the error handler in startProcess, which
                // fails curTask.
                throw Throwable("Printer IOException: " + e.message)
            }
        } else if (originData is Bitmap) {
            val printdata = removeBlankTail(originData)
            val outputStream = getOutputStream()
                    ?: throw Throwable("IOException: cannot connect to Printer")
            try {
                if (DEBUG)
                    Log.e(TAG, "sendData2 ${printdata.width}x${printdata.height},copy:${printTask.copy} in ${Thread.currentThread().name}")
                for (copyIndex in 0 until printTask.copy) {
                    var count = printdata.height
                    var offset = 0
                    // Rows are sent in blocks of at most part rows. A height of 1200 with part 500
                    // writes blocks of 500, 500 and 200, and a height of exactly 1000 writes two
                    // blocks of 500.
                    val part = if (mAttr.type == Printer.BT) 500 else 1000
                    while (count > part) {
                        val data = makeGSv(printdata, offset, part)
                        outputStream.write(data)
                        count -= part
                        offset += part
                    }
                    if (count > 0) {
                        val data = makeGSv(printdata, offset, count)
                        outputStream.write(data)
                    }
                    // The preferences are read again for each copy, so cut and feed follow
                    // settings changed during a multi-copy job.
                    val p = PreferenceManager.getDefaultSharedPreferences(App.appcontext)

                    if (p.getBoolean("autoCut", false)) {
                        if (DEBUG)
                            Log.e(TAG, "print auto cut")
                        outputStream.write(CUTCOMMAND)
                    }
                    if (p.getBoolean("autoFeed", false)) {
                        if (DEBUG)
                            Log.e(TAG, "print auto feed")
                        outputStream.write(FEEDCOMMAND)
                    }
                    printTask.totalPage--
                }
                // The trimmed bitmap is created inside this method, so recycling it here frees it
                // after every copy is written.
                if (!printdata.isRecycled)
                    printdata.recycle()
                if (DEBUG)
                    Log.i(TAG, "sendData2 finish in ${Thread.currentThread().name}")

                return printTask
            } catch (e: IOException) {
                throw Throwable("Printer IOException: " + e.message)
            }
        } else {
            // Any other data is passed through without writing, and the task still reaches the
            // subscriber.
            return printTask
        }
    }

    // ESC/POS "GS v 0" raster bit image of the rows [offset, offset + h)
    private fun makeGSv(image: Bitmap, offset: Int, h: Int): ByteArray {
        val width = image.width
        // Each row packs 8 pixels per byte. Width 384 gives 48 bytes per row, and 500 rows give 48
        // * 500 + 8 = 24008 bytes, including the 8-byte header.
        val wh = width / 8
        val raster = ByteArray(wh * h + 8)
        val pixels = IntArray(width * h)
        image.getPixels(pixels, 0, width, 0, offset, width, h)

        raster[0] = 0x1d
        raster[1] = 0x76
        raster[2] = 0x30
        raster[3] = 0x00

        // Bytes per row and row count follow as two little-endian 16-bit values. 500 rows give 244
        // and 1.
        raster[4] = (wh and 0xff).toByte()
        raster[5] = (wh shr 8 and 0xff).toByte()

        raster[6] = (h and 0xff).toByte()
        raster[7] = (h shr 8 and 0xff).toByte()

        for (y in 0 until h) {
            for (bx in 0..wh - 1) {
                for (x in 0..7) {
                    // Pixel x of each byte maps to bit 7 - x, so the leftmost pixel is the high
                    // bit. Only pixels exactly equal to Color.BLACK set a bit, and any other
                    // colour prints blank.
                    if (pixels[y * width + bx * 8 + x] == Color.BLACK) {
                        raster[y * wh + bx + 8] = (raster[y * wh + bx + 8].toInt() or (1 shl 7 - x)).toByte()
                    } else {
                        raster[y * wh + bx + 8] = (raster[y * wh + bx + 8].toInt() and (1 shl 7 - x).inv()).toByte()
                    }
                }
            }
        }

        return raster
    }

    /**
     * Only mName is compared, so printers with different attributes but the same name count as
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Printer) {

            if (other.mName == mName) {
                return true
            }
            return false
        }
        return false
    }

    companion object {
        /**
         * Type codes compared with mAttr.type; sendData2 uses smaller row blocks when the type is
         * BT.
         */
        const val BT = 0
        const val INTERNET = 1
        const val USB = 2

        /**
         * Raw command byte sequences written to the stream as they are. sendData2 uses CUTCOMMAND
         * and FEEDCOMMAND after each copy when the matching preference is on.
         */
        val TESTCOMMAND = byteArrayOf(10, 84, 69, 83, 84, 32, 79, 75, 10)
        val CUTCOMMAND = byteArrayOf(29, 86, 66, 1)
        val FEEDCOMMAND = byteArrayOf(27, 100, 5)
        val CASHBOX1CMD = byteArrayOf(27, 112, 0, 25, 255.toByte())
        val CASHBOX2CMD = byteArrayOf(27, 112, 1, 25, 255.toByte())
        val ALARMCMD = byteArrayOf(27, 67, 4, 2, 3)
        val DENSITYCMD = byteArrayOf(31, 27, 31, 19, 20)
    }
}
