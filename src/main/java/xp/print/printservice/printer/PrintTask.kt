/*
 * PrintTask carries one print job to the printer as a stream of byte commands and black-and-white
 * page bitmaps, or as a single raw byte array when there is no PrintJob. The constructor reads
 * user preferences and builds the command bytes to send before and after the pages. For a
 * PrintJob, preparePrintJob must run first: it copies the document into a local file and reports
 * the job as started. convertPdfToDitherBmp then renders that copy page by page, dithers each page
 * and emits it, wrapped by the before and after commands. finishPrintJob, failPrintJob or
 * cancelPrintJob delete the copy and report the outcome.
 */
package xp.print.printservice.printer

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.pdf.PdfRenderer
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.preference.PreferenceManager
import android.print.PageRange
import android.printservice.PrintDocument
import android.printservice.PrintJob
import android.util.Log

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Scheduler

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import xp.print.printservice.App
import xp.print.printservice.BuildConfig

class PrintTask {
    private val TAG: String = "PrintTask"
    private val DEBUG: Boolean = BuildConfig.DEBUG

    /**
     * Null for tasks built from raw bytes; most methods below skip their PrintJob work in that
     * case.
     */
    val printJob: PrintJob?

    var cancel: Boolean = false

    /**
     * Emitted once before the first page and once after the last page; the constructor fills both
     * from preferences.
     */
    var cmdBeforePrint: ByteArray? = null
    var cmdAfterPrint: ByteArray? = null
    /**
     * Used only when printJob is null, and emitted unchanged as the only item.
     */
    var data: ByteArray? = null

    var documentFile: File? = null // 保存打印文件在拷贝到本地时的文件句柄，取消时需要删除
    var totalPage = 0 //总页数
    var copy = 1 // 打印份数
    var isPortrait = true// true竖版，false横版
    var pagesRange =
            arrayOf(PageRange(0, 0)) //需要打印的页码列表
    var document: PrintDocument? = null // 需要打印的pdf文档

    /**
     * Delegating with a null job still runs the preference reading, so raw byte tasks also get the
     * before and after commands.
     */
    constructor(data: ByteArray) : this(null as PrintJob?) {
        this.data = data
    }

    constructor(printJob: PrintJob?) {
        this.printJob = printJob
        if(printJob != null) {
            copy = printJob.info.copies
            val attributes = printJob.info.attributes
            val mediaSize = attributes.mediaSize
            // A missing media size is treated as portrait.
            isPortrait = mediaSize?.isPortrait?: true
            document = printJob.document
            // With no pages given, only the range from index 0 to 0 is printed, which is the first
            // page.
            pagesRange = printJob.info.pages?:kotlin.arrayOf(PageRange(0,0))
        }
        else {
            copy = 1
            isPortrait = true
        }
        val p = PreferenceManager.getDefaultSharedPreferences(App.appcontext)
        // The density is stored as a string and parsed to one byte, which is appended to the
        // density command; a non-numeric value throws NumberFormatException.
        val density = p.getString("print_density", "5")!!.toByte()
        
        // For alarm and both cash boxes, 1 puts the command before printing, 2 puts it after, and
        // other values add nothing. For example, alarm=2 and cashbox1=2 give cmdAfterPrint =
        // ALARMCMD + CASHBOX1CMD.
        val alarm = p.getString("print_alarm", "0")!!.toInt()
        val cashbox1 = p.getString("print_cashbox1", "0")!!.toInt()
        val cashbox2 = p.getString("print_cashbox2", "0")!!.toInt()
        // cmdBeforePrint is non-null from here on, which the later !! appends rely on.
        cmdBeforePrint = Printer.DENSITYCMD + density
        if(alarm == 1)
            cmdBeforePrint =  cmdBeforePrint!! + Printer.ALARMCMD
        else if(alarm == 2)
            // cmdAfterPrint starts as null, so the first append falls back to the command by
            // itself.
            cmdAfterPrint =  cmdAfterPrint?.plus(Printer.ALARMCMD) ?: Printer.ALARMCMD
        if(cashbox1 == 1)
            cmdBeforePrint =  cmdBeforePrint!! + Printer.CASHBOX1CMD
        else if(cashbox1 == 2)
            cmdAfterPrint =  cmdAfterPrint?.plus(Printer.CASHBOX1CMD) ?: Printer.CASHBOX1CMD
        if(cashbox2 == 1)
            cmdBeforePrint =  cmdBeforePrint!! + Printer.CASHBOX2CMD
        else if(cashbox2 == 2)
            cmdAfterPrint =  cmdAfterPrint?.plus(Printer.CASHBOX2CMD) ?: Printer.CASHBOX2CMD

    }
    // 向打印服务回报开始打印
    private fun startPrintJob() {
        if (DEBUG)
            Log.e(TAG, "startPrintJob in " + Thread.currentThread().name)
        if (printJob != null) {
            printJob.start()
        }
    }

    // 取消打印，同时删除打印服务拷贝的文件
    fun cancelPrintJob() {
        if (DEBUG)
            Log.e(TAG, "cancelPrintJob in " + Thread.currentThread().name)
        // The local copy is deleted before the job state is reported. finishPrintJob and
        // failPrintJob follow the same order.
        documentFile?.delete()
        printJob?.cancel()
    }

    //完成打印，同时删除打印服务拷贝的文件
    fun finishPrintJob() {
        if (DEBUG)
            Log.e(TAG, "finishPrintJob in " + Thread.currentThread().name)
        documentFile?.delete()
        printJob?.complete()
    }

    //打印失败，同时删除打印服务拷贝的文件
    fun failPrintJob(msg: String) {
        if (DEBUG)
            Log.e(TAG, "failPrintJob in " + Thread.currentThread().name)
        documentFile?.delete()
        printJob?.fail(msg)
    }

    // 将打印服务那边传递过来的文件拷贝到本地，
    // 方便后面由PDFRender来读取文件
    fun preparePrintJob() {
        if (DEBUG)
            Log.e(
                TAG,
                "preparePrintJob, copy=" + copy + ",portrait=" + isPortrait + ",totalpage=" + totalPage + " in " + Thread.currentThread().name
            )
        // Raw byte tasks have no document to copy, so nothing is written and no start is reported.
        if (printJob != null) {
            val infile =
                    ParcelFileDescriptor.AutoCloseInputStream(document?.data)
            val baseDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            // The file name comes from the document info and is resolved inside the public
            // Pictures directory.
            val target = File(baseDir, document?.info?.name)
            // Canonical paths resolve any ".." parts, so a name such as "../x.pdf" ends up outside
            // baseDir and is rejected before any file is created. A name that resolves to baseDir
            // itself also fails, because it lacks the trailing separator.
            if (!target.canonicalPath.startsWith(baseDir.canonicalPath + File.separator)) {
                infile.close()
                throw IOException("Invalid document name")
            }
            documentFile = target
            val outstream = FileOutputStream(documentFile)

            val buffer = ByteArray(4096)
            var totalsize = 0
            // A read returning -1 at end of stream ends the copy. Both streams are closed even
            // when a read or write fails.
            try {
                var len = infile.read(buffer)
                while (len > 0) {
                    outstream.write(buffer, 0, len)
                    totalsize += len
                    len = infile.read(buffer)
                }
            } finally {
                outstream.close()
                infile.close()
            }
            // The job is reported as started only after the copy succeeds; an exception during the
            // copy skips this call.
            startPrintJob()
        }
    }

    // 利用PDFRender将PDF文档每页生成一个bitmap并进行抖动处理
    fun convertPdfToDitherBmp(scheduler: Scheduler, width: Int, height: Int): Flowable<Pair<PrintTask,Any?>> {
        // Each item pairs this task with its payload: a command ByteArray, a dithered Bitmap per
        // selected page, or null after cancellation. Raw byte tasks get a single item holding
        // data.
        if (printJob != null) {
            return Flowable.create<Pair<PrintTask,Any?>>({ emitter ->
                val outfile = ParcelFileDescriptor.open(documentFile, ParcelFileDescriptor.MODE_READ_WRITE)
                val pdfRender = PdfRenderer(outfile)
                if(cmdBeforePrint != null)
                    emitter.onNext(Pair(this,cmdBeforePrint!!))
                for (i in 0..pdfRender.pageCount - 1) {
                    if (pageInRange(pagesRange, i)) {
                        // Counts one per copy for each selected page. Three selected pages with
                        // copy=2 give 6, although only one bitmap is emitted per page.
                        totalPage += copy
                        val page = pdfRender.openPage(i)
                        if (DEBUG)
                            Log.i(
                                TAG,
                                "start render page" + i + " : " + page.width + "x" + page.height + " to " + width + " x " + height + " in " + Thread.currentThread().name
                            )
                        var scale: Float
                        var matrix: Matrix = Matrix()
                        // In landscape the page height is scaled to the target width, because the
                        // 90 degree rotation turns height into width. With width 384 and a 612x792
                        // page, scale is about 0.485, giving a bitmap of about 296x384 that
                        // becomes 384x296 after rotation. In portrait the same page becomes about
                        // 384x496.
                        if (!isPortrait) {
                            scale = width.toFloat() / (page.height)
                            matrix.setRotate(90f)
                        } else
                            scale = width.toFloat() / (page.width)
                        val bitmap =
                            Bitmap.createBitmap(
                                (page.width * scale).toInt(),
                                (page.height * scale).toInt(),
                                Bitmap.Config.ARGB_8888
                            )
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
                        page.close()
                        if (DEBUG)
                            Log.i(TAG, "finish render page" + i + ", now start to dither")
                        var rotatedBitmap: Bitmap? = Bitmap.createBitmap(bitmap,0,0,bitmap.width,bitmap.height, matrix, false)
                        // With the identity matrix used in portrait, createBitmap may return the
                        // same instance, so the source is recycled only when a new bitmap was
                        // made.
                        if(rotatedBitmap != bitmap && !bitmap.isRecycled)
                            bitmap.recycle()
                        // Float rounding can leave the result a little wider than the target, so
                        // it is cropped around the centre. Width 386 against 384 gives a left
                        // offset of 1.
                        if(rotatedBitmap!!.width > width)
                        {
                            val tmp = rotatedBitmap!!.width-width
                            val b = Bitmap.createBitmap(rotatedBitmap, tmp/2,0,width, rotatedBitmap.height)
                            if(!rotatedBitmap!!.isRecycled)
                                rotatedBitmap.recycle()
                            rotatedBitmap = b
                        }
                        // Cancellation is checked only between pages, after rendering and before
                        // dithering. The task is passed on once more, with no data, so the printer
                        // reports it cancelled.
                        if(cancel)
                        {
                            pdfRender.close()
                            outfile.close()
                            emitter.onNext(Pair(this, null))
                            emitter.onComplete()
                            return@create
                        }
                        // The pixels are replaced in place, so the return value is not needed.
                        dithering(rotatedBitmap!!)
                        if (DEBUG)
                                Log.e(
                                    TAG,
                                    "generate bitmap : " + rotatedBitmap!!.width + "x" + rotatedBitmap!!.height + " in " + Thread.currentThread().name
                                )
                        emitter.onNext(Pair(this,rotatedBitmap!!))
                    }
                }
                // Completion is signalled before the renderer and the descriptor are closed.
                if(cmdAfterPrint != null)
                    emitter.onNext(Pair(this,cmdAfterPrint!!))
                emitter.onComplete()
                pdfRender.close()
                // LATEST backpressure keeps only the newest item while the subscriber is not
                // requesting, and the rendering runs on the given scheduler.
                outfile.close()
            }, BackpressureStrategy.LATEST).subscribeOn(scheduler)
        } else
            return Flowable.just(Pair(this,data))
    }

    // 对传入的bitmap进行抖动处理，转为黑白图像
    private fun dithering(bitmap: Bitmap): Bitmap {
        val w = bitmap.width
        val h = bitmap.height

        val pixels = IntArray(w * h)
        // Error values are stored at column x+2. Two spare columns on each side keep x-2 through
        // x+2 in range, and the extra row keeps y+1 in range on the last line.
        val error = Array(w + 4) { DoubleArray(h + 1) }
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        for (y in 0..h - 1) {
            for (x in 0..w - 1) {
                var oldIndexNum = grayscale(pixels[w * y + x])
                oldIndexNum += error[x + 2][y]
                val newIndexNum: Int
                // Values up to 127 become black, and the remaining difference is spread to
                // neighbours with weights 4,3,2,3,2,1,1 over 16, so all of it is passed on. For
                // gray 100, black is chosen, temp is 6.25 and the right neighbour gets 25. For
                // gray 200, white is chosen, the error is -55 and temp is -3.4375.
                if (oldIndexNum <= 127) {
                    newIndexNum = 0x00
                    // A negative value after adding error becomes 0 instead of carrying negative
                    // error forward. The white branch does the same above 255.
                    oldIndexNum = if (oldIndexNum < newIndexNum) 0.0 else oldIndexNum - newIndexNum
                    pixels[w * y + x] = Color.BLACK
                } else {
                    newIndexNum = 0xFF
                    oldIndexNum = if (oldIndexNum > newIndexNum) 0.0 else oldIndexNum - newIndexNum
                    pixels[w * y + x] = Color.WHITE
                }
                val temp = oldIndexNum / 16
                error[x + 2 + 1][y] += 4 * temp
                error[x + 2 + 2][y] += 3 * temp
                error[x + 2 - 1][y + 1] += 2 * temp
                error[x + 2][y + 1] += 3 * temp
                error[x + 2 + 1][y + 1] += 2 * temp
                error[x + 2 - 2][y + 1] += temp
                error[x + 2 + 2][y + 1] += temp
            }
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
        return bitmap
    }

    // 将像素颜色转换为灰度值
    private fun grayscale(color: Int): Double {
        // Fully transparent pixels count as white. Every other pixel uses weighted RGB luminance,
        // and partial alpha is ignored.
        val alpha = color shr 24 and 0xff
        val red = (color shr 16 and 0xff).toDouble()
        val green = (color shr 8 and 0xff).toDouble()
        val blue = (color and 0xff).toDouble()
        if (alpha == 0) {
            return 255.0
        }
        return 0.299 * red + 0.587 * green + 0.114 * blue
    }

    // 判断指定页码是否在打印的页码范围内
    private fun pageInRange(pageRanges: Array<PageRange>?, page: Int): Boolean {
        if (pageRanges == null) {
            return false
        }
        for (i in pageRanges.indices) {
            // Both ends of a range are inclusive, and a page matching any one range is enough.
            if (page >= pageRanges[i].start && page <= pageRanges[i].end) {
                return true
            }
        }
        return false
    }

    // 将bitmap旋转指定角度
    private fun rotateBitmap(origin: Bitmap, alpha: Float): Bitmap {
        val width = origin.width
        val height = origin.height
        val matrix = Matrix()
        matrix.setRotate(alpha)
        // 围绕原地进行旋转
        val newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, false)
        if (newBM == origin) {
            return newBM
        }
        origin.recycle()
        return newBM
    }

    override fun equals(other: Any?): Boolean {
        // Besides itself, a task equals its PrintJob, not another PrintTask, so a task can be
        // looked up by its job. Tasks without a job equal only themselves and hash to 0.
        return this === other || printJob != null && printJob == other
    }

    /**
     * The job's own hash is used, so a task and its PrintJob fall into the same hash bucket, as
     * equals requires.
     */
    override fun hashCode(): Int {
        return if(printJob == null) 0 else printJob.hashCode()
    }
}
