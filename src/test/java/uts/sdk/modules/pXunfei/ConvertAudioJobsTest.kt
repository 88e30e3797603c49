/*
 * Robolectric tests of the pXunfei functions that JS calls: the audio permission check, starting
 * and ending an audio conversion through a Plug, and filterData, which flattens recognition JSON.
 * The microphone is replaced by a ShadowAudioRecord source that serves the bytes of spoken in
 * order and then zeros, sleeping 20 ms on each read. Every success callback appends its first
 * argument to answers, and answer(i) waits for the i-th entry. start stores the Plug in audioPlug
 * before calling startConvertAudioByJs, and the tests later end that same recording through
 * endRecording or endConvertAudioByJs.
 */
package uts.sdk.modules.pXunfei

import android.Manifest
import android.app.Activity
import android.app.Application
import com.alibaba.fastjson.JSON as FastJson
import com.panda.xunfei.Plug
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** Five words spoken by espeak-ng, as 16 kHz mono 16-bit PCM (sox). */
private val spoken: ByteArray by lazy {
    // Runs once per JVM, on first use: the speech synthesiser writes a WAV file, and sox converts
    // it to raw signed 16-bit mono PCM at 16 kHz; both commands must be installed and exit with 0,
    // or the assertion fails naming the command.
    val dir = Files.createTempDirectory("spoken").toFile()
    for (command in listOf(
        listOf("espeak-ng", "-v", "en-us", "-s", "120", "-w", "$dir/said.wav", "one two three four five"),
        listOf("sox", "$dir/said.wav", "-r", "16000", "-c", "1", "-b", "16", "-e", "signed-integer", "-t", "raw",
            "$dir/said.pcm"))) {
        assertEquals(command.toString(), 0, ProcessBuilder(command).inheritIO().start().waitFor())
    }
    File(dir, "said.pcm").readBytes()
}

/** The UTS module pXunfei as JS calls it (the ByJs functions). */
@RunWith(RobolectricTestRunner::class)
class ConvertAudioJobsTest {

    private lateinit var app: Application
    /**
     * A copy-on-write list, because callbacks may add answers from other threads while answer
     * reads it from the test thread.
     */
    private val answers = CopyOnWriteArrayList<Any?>()
    private val js = UTSCallback { args -> answers.add(args[0]) }
    /**
     * Byte cursor into spoken, shared by every read; each test gets a new instance, so the cursor
     * starts at 0 each time.
     */
    private val micPos = AtomicInteger()

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        UTSAndroid.setAppContext(app)
        UTSAndroid.setUniActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
        // A microphone hearing the spoken words, then silence.
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(b: ByteArray, off: Int, n: Int, blocking: Boolean): Int {
                    Thread.sleep(20)
                    // Fills each requested byte from spoken at the cursor and advances it, so each
                    // read continues where the last one stopped; past the end, getOrElse gives 0,
                    // which is silence. E.g. two reads of 640 bytes give spoken[0..639] and then
                    // spoken[640..1279].
                    for (i in 0 until n) b[off + i] = spoken.getOrElse(micPos.getAndIncrement()) { 0 }
                    return n
                }
            }
        }
    }

    /**
     * Polls every 5 ms until answers has more than i entries, then returns entry i; fails with
     * "timed out" after ms milliseconds, 5 s by default.
     */
    private fun answer(i: Int, ms: Long = 5000): Any? {
        val end = System.currentTimeMillis() + ms
        while (answers.size <= i) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(5)
        }
        return answers[i]
    }

    private fun start(plug: Plug, file: File) {
        audioPlug = plug
        startConvertAudioByJs(startOptionsJSONObject().apply {
            filePath = file.path
            appId = "app"
            appKey = "key"
            success = js
        })
    }

    @Test
    fun permissionCheckAnswersTheGrant() {
        // The same options are used twice: before the grant the answer's data is false, after
        // grantPermissions it is true, both times with code 0.
        val options = MyApiOptionsJSONObject().apply { success = js }
        checkAudioRermissionsByJs(options)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        checkAudioRermissionsByJs(options)
        assertEquals(listOf("0 false 获取权限", "0 true 获取权限"),
            answers.map { (it as MyApiResult).run { "$code $data $msg" } })
    }

    // Plug's recogniser (its model loads for each recording) sends back what the microphone heard
    @Test
    fun startConversionAnswersStartThenWhatWasSaid() {
        start(Plug(), File(app.filesDir, "a.pcm"))
        assertEquals("0 null 开始录音转换", (answer(0) as StartApiResult).run { "$code $data $msg" })
        // The second answer, the recognised text, may take up to 120 s.
        val result = answer(1, 120000) as StartApiResult
        assertEquals("内容转换", result.msg)
        assertTrue(result.data!!.src, result.data!!.src!!.contains("four"))
        // The fields other than src keep their defaults: null strings, zero times, isEnd false and
        // type 0.
        assertEquals("null null 0 0 null null false 0",
            result.data!!.run { "$from $to $bg $ed $dst $biz $isEnd $type" })
        // Ends the recording so it does not keep running after the test.
        audioPlug.endRecording { }
    }

    @Test
    fun endConversionAnswersPcmAndMp3Files() {
        val pcm = File(app.filesDir, "talk.pcm")
        start(Plug(), pcm)
        answer(0)
        // Waiting after the start answer lets some audio be recorded before the conversion ends.
        Thread.sleep(200)
        var end: MyApiResult? = null
        // end is read right after the call, so the test expects the end callback to run before
        // endConvertAudioByJs returns.
        endConvertAudioByJs(MyApiOptionsJSONObject().apply { success = UTSCallback { end = it[0] as MyApiResult } })
        // The MP3 goes next to the PCM file, with the same base name: talk.mp3.
        assertEquals("0 ${pcm.path} ${File(app.filesDir, "talk.mp3").path} 结束录音转换",
            end!!.run { "$code $outPcm $outMp3 $msg" })
        val recorded = pcm.readBytes()
        // 8000 bytes is 0.25 s of audio at 16 kHz, 2 bytes per sample, mono (32000 bytes per
        // second).
        assertTrue(recorded.size >= 8000)
        // Each recorded byte must equal spoken at the same offset, or 0 beyond its end, so the
        // recording starts at the first microphone byte and drops none.
        recorded.forEachIndexed { i, b -> assertEquals(spoken.getOrElse(i) { 0 }, b) }
        val mp3 = File(end!!.outMp3!!).readBytes()
        // 0xFF followed by a byte with its top three bits set is the 11-bit MPEG audio frame sync,
        // so the file must start with an MP3 frame header.
        assertTrue(mp3.size > 100 && mp3[0] == 0xFF.toByte() && mp3[1].toInt() and 0xE0 == 0xE0)
    }

    // filterData: words joined across rt, ws and cw; a result without "cn" passes through as it is
    @Test
    fun filterDataJoinsWordsAndPassesFlatResultsThrough() {
        // Words are taken from each cw entry in order across ws and rt, so 今 + 天 + 好 + 。 gives
        // 今天好。; the string type "1" becomes the number 1, and missing fields become "null", 0 or
        // false.
        val cn = """{"cn":{"st":{"type":"1","rt":[{"ws":[{"cw":[{"w":"今"},{"w":"天"}]},{"cw":[{"w":"好"}]}]},""" +
            """{"ws":[{"cw":[{"w":"。"}]}]}]}}}"""
        // Parsed objects are compared, so the key order in the output does not matter.
        assertEquals(FastJson.parseObject("""{"src":"今天好。","type":1,"from":"null","to":"null","bg":0,"ed":0,""" +
            """"dst":"null","biz":"null","isEnd":false}"""), FastJson.parseObject(filterData(cn)))
        val flat = """{"src":"hi","from":"en","to":"cn","bg":10,"ed":250,"dst":"嗨","biz":"ist","isEnd":true,"type":0}"""
        // Without a cn key, the exact input string comes back.
        assertEquals(flat, filterData(flat))
    }
}
