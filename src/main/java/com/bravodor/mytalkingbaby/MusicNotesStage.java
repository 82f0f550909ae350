/*
 * Draws an editable staff of notes with OpenGL ES 1.0 and plays it back through a SoundPool, all
 * inside one GLSurfaceView that renders only when asked. Touch handlers edit a shared notes array,
 * the selection and the scroll target, then call requestRender. A 16 ms CountDownTimer advances
 * playback, slides the scroll and the note positions toward their targets, and counts minutes
 * toward a saved level. The renderer reads those same fields to draw each frame. Layout uses a 450
 * by 800 virtual space that onSurfaceChanged scales to the real surface, and touch coordinates are
 * divided by the same scale before hit tests; rows of eight cells run down the screen and stack
 * right to left, 180 units apart.
 */
package com.bravodor.mytalkingbaby;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.SoundPool;
import android.opengl.GLES10;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MusicNotesStage extends GLSurfaceView {

    /**
     * Used both as the SharedPreferences file name and as the package searched for raw sound
     * resources.
     */
    String package_name = "com.bravodor.mytalkingbaby";

    Random rand = new Random();
    /**
     * Created in the constructor and restarted by Resume; its ticks drive every time-based change
     * in the view.
     */
    CountDownTimer countDownTimer = null;
    boolean timer_is_running = false;
    /**
     * Remaining time at the previous tick; subtracting the current value gives the milliseconds
     * elapsed since then.
     */
    long millisUntilFinishedLast;
    /**
     * Milliseconds gathered toward the next whole second; it is reset to 0 on reaching 1000, and
     * any excess is dropped.
     */
    int timer_1s = 0;
    /**
     * Seconds counter cycling 0..59; each wrap back to 0 awards one minute of progress through
     * CongDiemLenCap.
     */
    int timer_60s = 0;
    // Sound
    SoundPool soundPool = new SoundPool(4, android.media.AudioManager.STREAM_MUSIC, 0);
    /**
     * soundKey[i] is a lookup key and soundPoolID[i] the sample ID that SoundPool.load returned
     * for it; number_sound counts the filled slots, up to this cap.
     */
    static final int MAX_NUMBER_SOUND = 64;
    int[] soundPoolID = new int[MAX_NUMBER_SOUND];
    String[] soundKey = new String[MAX_NUMBER_SOUND];
    int number_sound = 0;
    /**
     * -9999 means no stream is tracked; any other value is the stream ID of the last play, which
     * StopLastSound stops.
     */
    int last_sound_id = -9999;
    /**
     * Loop count read by the load-complete listener; every load shares it, so the value set by the
     * latest AddSound applies.
     */
    int loop_sound;
    /**
     * Selection saved when playback starts and restored when playback ends, is stopped, or is
     * cancelled by back.
     */
    int select_note_before_playing;
    /**
     * Only one pointer is tracked: a new press replaces it, and moves or releases from other
     * pointer IDs are ignored.
     */
    STouch touch = new STouch();
    /**
     * Persisted progress, kept in 1..99, with level_percent in 0..level*level-1; see
     * CongDiemLenCap.
     */
    int level;
    int level_percent;
    /**
     * Unit square centered on the origin, bound as the vertex array for every draw in the
     * renderer.
     */
    private FloatBuffer vertexBuffer;  // buffer holding the vertices
    /**
     * Milliseconds spent on the current note, or on the lead-in before the first note, during
     * playback.
     */
    int note_ms;

    static final int NUMBER_NOTE_MAX = 80;
    /**
     * Indexed by note constant minus one; gives the x offset inside a row where that pitch's note
     * head is centered.
     */
    static final int[] NOTES_POS_Y = new int[]{255, 255, 265, 265, 275, 285, 285, 295, 295, 305, 305, 315, 325, 325, 335, 335, 345, 355, 355, 365, 365, 375, 375, 385};
    /**
     * Maps the horizontal offset inside a cell to a note constant using index (offset - 20) / 10.
     * An offset of 45 gives index 2 and the constant 5 (MI1); offsets below 20 give DO1, and the
     * largest offset a cell allows, just under 170, reaches index 14.
     */
    static final int[] POS_NOTES = new int[]{1, 3, 5, 6, 8, 10, 12, 13, 13, 13, 13, 13, 13, 13, 13, 13};
    /**
     * Sound key suffixes indexed by note constant minus one; PlayNote prefixes them with "s_".
     */
    static final String[] NOTES_NAME = new String[]{"do1", "do1t", "re1", "re1t", "mi1", "fa1", "fa1t", "so1", "so1t", "la1", "la1t", "si1",
            "do2", "do2t", "re2", "re2t", "mi2", "fa2", "fa2t", "so2", "so2t", "la2", "la2t", "si2"};
    /**
     * Hold time in milliseconds for each delay index 0..3; the same index also picks the image
     * mn_n<delay+1>_*.
     */
    static final int[] NOTES_DELAY = new int[]{256, 512, 1024, 2048};
    /**
     * Fixed pool of slots created once in InitValue. Only the first number_note slots belong to
     * the song, and edits copy fields between slots rather than moving the objects.
     */
    SNotes[] notes = new SNotes[NUMBER_NOTE_MAX];
    int number_note;
    /**
     * Index of the highlighted cell; during playback it is the note that is sounding.
     */
    int select_note;
    /**
     * True from a play tap until the last note ends or stop or back is pressed; startPlayingSong
     * marks the 500 ms lead-in before the first note sounds.
     */
    boolean isPlayingSong;
    boolean startPlayingSong;

    /**
     * Current horizontal scroll in virtual units, with scroll_pos_new as its target. The timer
     * moves the first toward the second at 0.5 units per ms, and targets are always multiples of
     * 180, one row.
     */
    float scroll_pos = 0;
    float scroll_pos_new = 0;
    // notes set
    int[] bottom_notes_color = new int[4];
    /**
     * Values stored in SNotes.note, in pitch order, so a test of >= DO2 selects the upper set.
     * Each ...t constant sits one above its base, which the toggle button depends on.
     */
    static final int LANG = 0;
    static final int DO1 = 1;
    static final int DO1t = 2;
    static final int RE1 = 3;
    static final int RE1t = 4;
    static final int MI1 = 5;
    static final int FA1 = 6;
    static final int FA1t = 7;
    static final int SO1 = 8;
    static final int SO1t = 9;
    static final int LA1 = 10;
    static final int LA1t = 11;
    static final int SI1 = 12;
    static final int DO2 = 13;
    static final int DO2t = 14;
    static final int RE2 = 15;
    static final int RE2t = 16;
    static final int MI2 = 17;
    static final int FA2 = 18;
    static final int FA2t = 19;
    static final int SO2 = 20;
    static final int SO2t = 21;
    static final int LA2 = 22;
    static final int LA2t = 23;

    // Image
    String[] image_name = new String[]{"dot_black5", "dot_white", "mn_adown", "mn_aup", "mn_bplay", "mn_bstop", "mn_ks", "mn_line",
            "mn_n1_1", "mn_n1_2", "mn_n1_3", "mn_n1_4", "mn_n1n_1", "mn_n1n_2", "mn_n1n_3", "mn_n1n_4",
            "mn_n2_1", "mn_n2_2", "mn_n2_3", "mn_n2_4", "mn_n3_1", "mn_n3_2", "mn_n3_3", "mn_n3_4",
            "mn_n4_1", "mn_n4_2", "mn_n4_3", "mn_n4_4", "mn_nu1", "mn_nu2", "mn_nu3", "mn_nu4"};
    /**
     * One Texture per image_name entry, at the same index; image_need_load[i] says whether that
     * bitmap must be loaded into the current GL context before it is next drawn.
     */
    Texture[] image = new Texture[image_name.length];
    boolean[] image_need_load = new boolean[image_name.length];

    Context context;

    /**
     * Picks an 8-bit RGBA config with no depth or stencil, installs the renderer in
     * redraw-on-demand mode, builds the shared square, loads state, and starts the frame timer.
     */
    public MusicNotesStage(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        setRenderer(new MyRenderer());
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        // a square
        float vertices[] = {
                -0.5f, -0.5f, 0.0f,		// 0. left-bottom
                0.5f, -0.5f, 0.0f,		// 1. right-bottom
                -0.5f, 0.5f, 0.0f,		// 2. left-top
                0.5f, 0.5f, 0.0f,		// 3. right-top
        };
        // a float has 4 bytes so we allocate for each coordinate 4 bytes
        ByteBuffer vertexByteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
        // Direct buffers passed to OpenGL must use the platform's native byte order.
        vertexByteBuffer.order(ByteOrder.nativeOrder());

        // allocates the memory from the byte buffer
        vertexBuffer = vertexByteBuffer.asFloatBuffer();

        // fill the vertexBuffer with the vertices
        vertexBuffer.put(vertices);

        // set the cursor position to the beginning of the buffer
        vertexBuffer.position(0);

        // Must run before the timer starts, because onTick reads the notes array.
        InitValue();

        // At 16 ms ticks this length works as an endless timer; the same value also seeds the
        // first delta.
        millisUntilFinishedLast = 100000000;
        // Ticks do not redraw every time; they request a render only when something has changed.
        countDownTimer = new CountDownTimer(millisUntilFinishedLast, 16) {
            public void onTick(long millisUntilFinished) {
                boolean needUpdate = false;
                timer_is_running = true;
                // Milliseconds since the last tick, clamped to 100 so a stall cannot push playback
                // or animation far ahead. After Resume restarts the timer, millisUntilFinished
                // jumps back near the full length, so the delta comes out negative and the tick
                // only resyncs the stored value before returning.
                int delta = (int) (millisUntilFinishedLast - millisUntilFinished);
                if (delta > 100) delta = 100;
                millisUntilFinishedLast = millisUntilFinished;
                if (delta <= 0) return;
                // Playback has a 500 ms lead-in, after which each note is held for NOTES_DELAY of
                // its delay index before the next one sounds. A note with delay index 2 holds for
                // 1024 ms, about 64 ticks.
                if (isPlayingSong) {
                    note_ms += delta;
                    if (startPlayingSong) {
                        if (note_ms >= 500) {
                            startPlayingSong = false;
                            note_ms = 0;
                            PlayNote(notes[select_note].note);
                        }
                    } else {
                        // note_ms restarts at 0 for each note, so time past the hold is not
                        // carried into the next note.
                        if (note_ms >= NOTES_DELAY[notes[select_note].delay]) {
                            needUpdate = true;
                            if (select_note < number_note - 1) {
                                select_note += 1;
                                // Keeps the playing note's row on screen: note 9 lies in row 1, so
                                // the target becomes 180.
                                scroll_pos_new = (select_note / 8) * 180;
                                note_ms = 0;
                                PlayNote(notes[select_note].note);
                            } else {
                                // After the last note the earlier selection comes back, and the
                                // scroll target stays where playback left it.
                                StopLastSound();
                                isPlayingSong = false;
                                select_note = select_note_before_playing;
                            }
                        }
                    }
                }
                // The minute clock advances only on ticks, so time spent paused does not count.
                timer_1s += delta;
                if (timer_1s >= 1000) {
                    timer_1s = 0;
                    timer_60s = (timer_60s + 1) % 60;
                    if (timer_60s == 0) { // 1 minute
                        CongDiemLenCap();
                    }
                }
                // Scroll and note slides both move 0.5 units per ms and snap to the target so they
                // stop exactly on it; a one-row scroll of 180 takes 360 ms.
                if (scroll_pos < scroll_pos_new) {
                    needUpdate = true;
                    scroll_pos += 0.5f * delta;
                    if (scroll_pos >= scroll_pos_new) scroll_pos = scroll_pos_new;
                } else if (scroll_pos > scroll_pos_new) {
                    needUpdate = true;
                    scroll_pos -= 0.5f * delta;
                    if (scroll_pos <= scroll_pos_new) scroll_pos = scroll_pos_new;
                }
                // Slides notes that were shifted by an insert or a removal toward their index*80
                // targets.
                for (int i = 0; i < number_note; i++) {
                    if (notes[i].pos_x < notes[i].pos_x_new) {
                        needUpdate = true;
                        notes[i].pos_x += 0.5f * delta;
                        if (notes[i].pos_x >= notes[i].pos_x_new) notes[i].pos_x = notes[i].pos_x_new;
                    } else if (notes[i].pos_x > notes[i].pos_x_new) {
                        needUpdate = true;
                        notes[i].pos_x -= 0.5f * delta;
                        if (notes[i].pos_x <= notes[i].pos_x_new) notes[i].pos_x = notes[i].pos_x_new;
                    }
                }
                if (needUpdate) requestRender();
            }

            // Reached only after the whole timer length has run out.
            public void onFinish() {
                timer_is_running = false;
            }
        };
        countDownTimer.start();
    }

    /**
     * Loads and clamps saved progress, fills the note pool, and binds each image name to its
     * drawable resource ID, then starts an empty song.
     */
    void InitValue() {
        // GamePlay
        level = LoadValue("level");
        // A key that was never saved reads as 0 and becomes level 1.
        if (level < 1) level = 1;
        if (level > 99) level = 99;
        level_percent = LoadValue("level_percent");
        if (level_percent < 0) level_percent = 0;
        // The upper bound depends on the already clamped level: level 3 allows 0..8.
        if (level_percent > level * level - 1) level_percent = level * level - 1;
        for (int i = 0; i < NUMBER_NOTE_MAX; i++)
            notes[i] = new SNotes();
        // image
        for (int i = 0; i < image_name.length; i++) {
            // Only the resource ID is looked up here; the bitmap is loaded later, on first draw.
            image[i] = new Texture(getResources().getIdentifier(image_name[i], "drawable", context.getPackageName()));
            image_need_load[i] = true;
        }
        ResetGame();
    }

    /**
     * Gives each of the four palette notes a random color 0..3 and empties the song; the slots
     * keep their old fields but lie outside number_note.
     */
    void ResetGame() {
        for (int i = 0; i < 4; i++)
            bottom_notes_color[i] = rand.nextInt(4);
        number_note = 0;
        select_note = 0;
    }

    /**
     * Registers key once and starts loading raw resource res. Because loading is asynchronous, the
     * listener plays the sample as soon as it is ready, using loop_sound as its loop count. A key
     * that is already registered, or any key once 64 are stored, is ignored.
     */
    void AddSound(String key, String res, int loop) {
        boolean flag = false;
        for (int i = 0; i < number_sound; i++) {
            if (key.compareTo(soundKey[i]) == 0) {
                flag = true;
                break;
            }
        }
        if (flag == false && number_sound < MAX_NUMBER_SOUND) {
            soundKey[number_sound] = key;
            loop_sound = loop;
            // A SoundPool holds a single listener, so each call replaces it, and every later
            // completed load also goes through this listener.
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    // Status 0 means the load succeeded; the new stream becomes the last sound, so
                    // StopLastSound can stop it.
                    if (status == 0) {
                        last_sound_id = soundPool.play(sampleId, 1, 1, 1, loop_sound, 1f);
                    }
                }
            });
            soundPoolID[number_sound] = soundPool.load(getContext(), getResources().getIdentifier(res, "raw", package_name), 1);
            number_sound++;
        }
    }

    /**
     * Plays a cached sample when the key is known. On first use of a key it loads the raw resource
     * of the same name, and the sound plays once loading completes.
     */
    void PlaySound(String key, int loop) {
        if (key == "") return;
        // Only one stream is kept at a time, so the previous one is stopped first.
        StopLastSound();
        for (int i = 0; i < number_sound; i++) {
            if (key.compareTo(soundKey[i]) == 0) {
                last_sound_id = soundPool.play(soundPoolID[i], 1, 1, 1, loop, 1f);
                return;
            }
        }
        AddSound(key, key, loop);
    }

    void StopLastSound() {
        if (last_sound_id != -9999) {
            soundPool.stop(last_sound_id);
            last_sound_id = -9999;
        }
    }

    /**
     * Plays "s_" plus the name for this pitch. Only constants 1 through 14 reach PlaySound; any
     * other value stays silent.
     */
    void PlayNote(int note) {
        if (note >= 1 && note <= 14) {
            StopLastSound();
            PlaySound("s_" + NOTES_NAME[note - 1], 0);
        }
    }

    /**
     * commit writes synchronously, so the value is stored before the method returns.
     */
    void SaveValue(String key, int value) {
        SharedPreferences prefs = context.getSharedPreferences(package_name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Returns 0 for keys that were never saved.
     */
    int LoadValue(String key) {
        SharedPreferences prefs = context.getSharedPreferences(package_name, Context.MODE_PRIVATE);
        return prefs.getInt(key, 0);
    }

    /**
     * Called once a minute by the timer. It raises level_percent by one until it reaches
     * level*level-1, and the next minute raises level and resets the percent, so level N lasts N*N
     * minutes. Level 3 counts 0..8 over eight minutes and becomes 4 on the ninth. At level 99 with
     * a full percent nothing changes, and each change is saved at once.
     */
    void CongDiemLenCap() {
        if (level_percent < level * level - 1) {
            level_percent += 1;
            SaveValue("level_percent", level_percent);
        } else if (level < 99) {
            level += 1;
            level_percent = 0;
            SaveValue("level", level);
            SaveValue("level_percent", level_percent);
        }
    }

    /**
     * Pauses the GL thread and the timer and silences the current sound; Resume starts the timer
     * again, so a playing song goes on from where it was.
     */
    public void Pause() {
        onPause();
        countDownTimer.cancel();
        StopLastSound();
    }

    public void Resume() {
        // Resumes the GL thread; if the surface is created again, onSurfaceCreated marks every
        // image for reload.
        onResume();
        // start() adds a tick chain of its own, so the running one is cancelled first.
        countDownTimer.cancel();
        countDownTimer.start();
    }

    /**
     * Stops the timer, frees every texture and releases the sound pool.
     */
    public void Destroy() {
        countDownTimer.cancel();
        for (int i = 0; i < image_name.length; i++)
            image[i].destroy();
        soundPool.release();
    }

    ///////////// GUI Function /////////////

    int screenWidth, screenHeight;
    /**
     * Pixels per virtual unit, based on the 450 by 800 layout; set in onSurfaceChanged and used
     * both for drawing and for mapping touches back.
     */
    float screenScaleWidth, screenScaleHeight;


    /**
     * Draws the named image at its native size with its top-left corner at (x, y) in virtual
     * units. The lookup is a linear scan by name, and an unknown name draws nothing.
     */
    void DrawImage2(GL10 gl, String key, float x, float y) {
        for (int i = 0; i < image_name.length; i++) {
            if (key.equals(image_name[i])) {
                // Deferred load: the first draw after construction or after onSurfaceCreated
                // brings the bitmap into the current GL context.
                if (image_need_load[i]) {
                    image_need_load[i] = false;
                    image[i].load(getContext());
                }
                image[i].prepare(gl, GL10.GL_CLAMP_TO_EDGE);
                image[i].draw(gl, x * screenScaleWidth, y * screenScaleHeight, image[i].getWidth() * screenScaleWidth, image[i].getHeight() * screenScaleHeight, 0);
            }
        }
    }

    /**
     * Like DrawImage2, but (x, y) is the image center and angle is passed on to the draw call.
     */
    void DrawImage2CenterAngle(GL10 gl, String key, float x, float y, float angle) {
        for (int i = 0; i < image_name.length; i++) {
            if (key.equals(image_name[i])) {
                if (image_need_load[i]) {
                    image_need_load[i] = false;
                    image[i].load(getContext());
                }
                image[i].prepare(gl, GL10.GL_CLAMP_TO_EDGE);
                image[i].draw(gl, (x - image[i].getWidth() / 2) * screenScaleWidth
                        , (y - image[i].getHeight() / 2) * screenScaleHeight, image[i].getWidth() * screenScaleWidth, image[i].getHeight() * screenScaleHeight, angle);
            }
        }
    }

    /**
     * Centers the image at (x, y) and scales it by percent; the palette uses 0.6024 and the
     * selected-pitch marker uses 1.
     */
    void DrawImage2CenterPercent(GL10 gl, String key, float x, float y, float percent) {
        for (int i = 0; i < image_name.length; i++) {
            if (key.equals(image_name[i])) {
                if (image_need_load[i]) {
                    image_need_load[i] = false;
                    image[i].load(getContext());
                }
                image[i].prepare(gl, GL10.GL_CLAMP_TO_EDGE);
                image[i].draw(gl, screenScaleWidth * (x - (image[i].getWidth() * percent / 2))
                        , screenScaleHeight * (y - (image[i].getHeight() * percent) / 2)
                        , image[i].getWidth() * screenScaleWidth * percent, image[i].getHeight() * screenScaleHeight * percent, 0);
            }
        }
    }

    /**
     * Stretches the image to w by h virtual units with its top-left corner at (x, y); used for
     * staff lines, the highlight and the edge covers.
     */
    void DrawImage3(GL10 gl, String key, float x, float y, float w, float h) {
        for (int i = 0; i < image_name.length; i++) {
            if (key.equals(image_name[i])) {
                if (image_need_load[i]) {
                    image_need_load[i] = false;
                    image[i].load(getContext());
                }
                image[i].prepare(gl, GL10.GL_CLAMP_TO_EDGE);
                image[i].draw(gl, x * screenScaleWidth, y * screenScaleHeight, w * screenScaleWidth, h * screenScaleHeight, 0);
            }
        }
    }

    /**
     * Renders str into a temporary width by height ARGB bitmap with Canvas, uploads it as a
     * temporary texture and draws it over the rectangle at (x, y). It then recycles the bitmap and
     * deletes the texture, so every call repeats the upload. dx and dy place the text inside the
     * bitmap, with the baseline size/3 below dy: 12 units for size 36.
     */
    void DrawString(GL10 gl, String str, Paint.Align align, int size, int style, int color, int x, int y, int width, int height, int dx, int dy) {
        ByteBuffer texByteBuffer;
        FloatBuffer texture_buffer;
        // Each call builds its own coordinate buffer, mapping the square's four corners to the
        // bitmap's corners.
        float texture[] = {
                // Mapping coordinates for the vertices
                0.0f, 0.0f,
                1.0f, 0.0f,
                0.0f, 1.0f,
                1.0f, 1.0f
        };
        // a float has 4 bytes, therefore we multiply the number of
        // coordinates with 4.
        texByteBuffer = ByteBuffer.allocateDirect(texture.length * 4);
        texByteBuffer.order(ByteOrder.nativeOrder());
        texture_buffer = texByteBuffer.asFloatBuffer();
        texture_buffer.put(texture);
        texture_buffer.position(0);
        // Initialize size variables
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        Bitmap bmp = Bitmap.createBitmap(width, height, conf);
        Canvas canvas = new Canvas(bmp);
        // Create a transparent background to draw the label on
        bmp.eraseColor(0x00000000);
        // Create paint for our text drawing
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.create("Arial", style));
        paint.setTextSize(size);
        paint.setColor(color);
        paint.setTextAlign(align);
        canvas.drawText(str, dx, dy + size / 3, paint);
        // Create the texture and store the pointer
        int[] tmp_tex = new int[1];
        gl.glGenTextures(1, tmp_tex, 0);
        // Set up texture filters
        gl.glBindTexture(GL10.GL_TEXTURE_2D, tmp_tex[0]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
        // Upload the bitmap into the texture
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
        // The texture is bound again and its wrap mode switched to clamp, so edge pixels do not
        // sample the opposite side of the label.
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, tmp_tex[0]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texture_buffer);
        gl.glPushMatrix();
        // The square spans -0.5..0.5, so translating to the rectangle's center and scaling by its
        // size fills it exactly: x 100 with width 200 centers at 200.
        gl.glTranslatef((x + width / 2) * screenScaleWidth, (y + height / 2) * screenScaleHeight, 0);
        gl.glRotatef(0, 0, 0, 1);
        gl.glScalef(width * screenScaleWidth, height * screenScaleHeight, 0);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glPopMatrix();
        // The pixels are already uploaded, so the bitmap can be freed before the texture is
        // deleted.
        bmp.recycle();
        // Clean up
        GLES10.glDeleteTextures(1, tmp_tex, 0);
    }

    /**
     * Runs on the GLSurfaceView's rendering thread and reads the same fields the touch handlers
     * and timer change.
     */
    private final class MyRenderer implements Renderer {
        /**
         * Draws back to front: visible staff rows with their notes, the white edge covers, the
         * buttons and palette, then any note carried under the finger.
         */
        public void onDrawFrame(GL10 gl) {
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
            // Every DrawImage call relies on this square being bound as the vertex array.
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
            ///////////
            int number_row = (number_note - 1) / 8 + 2;
            // Largest scroll target that still shows the last row; the down arrow is hidden once
            // the target reaches it.
            int max_scroll = (number_row - 2) * 180;
            for (int row = 0; row < number_row; row++) {
                // A row starts at x = 230 + scroll_pos - row*180. Skipping rows that start at 393
                // or more, or below -113, keeps only those overlapping the 56..394 band between
                // the edge covers.
                if (scroll_pos - row * 180 >= 163) continue;
                if (scroll_pos - row * 180 < -343) continue;
                for (int col = 0; col < 5; col++)
                    DrawImage3(gl, "mn_line", scroll_pos + (43 + 230 - row * 180 + col * 20), 0, 4, 800);
                DrawImage2(gl, "mn_ks", scroll_pos + (7 + 230 - row * 180), 20);
                for (int col = 0; col < 8; col++) {
                    int pos = row * 8 + col;
                    if (pos < number_note) {
                        // The highlight covers the selected cell: 170 wide and 80 tall, at y = 120
                        // + col*80.
                        if (pos == select_note) {
                            DrawImage3(gl, "dot_black5", scroll_pos + (230 - row * 180), 120 + col * 80, 170, 80);
                        }
                        // The two outer pitch pairs get an extra short mn_line segment, placed
                        // outside the five staff lines at offsets 23 or 143.
                        switch (notes[pos].note) {
                            case DO1:
                            case DO1t:
                                // Subtracting row*640 turns the animated slot position into a y
                                // inside the row, since a row holds eight 80-unit cells. Slot 9 at
                                // pos_x 720 gives 80, the second cell of row 1.
                                DrawImage3(gl, "mn_line", scroll_pos + (23 + 230 - row * 180), 135 + notes[pos].pos_x - row * 640, 4, 50);
                                break;
                            case LA2:
                            case LA2t:
                                DrawImage3(gl, "mn_line", scroll_pos + (143 + 230 - row * 180), 135 + notes[pos].pos_x - row * 640, 4, 50);
                                break;
                        }
                        // The ...t constants also draw an mn_nu image in the note's color, 19
                        // units left of the head.
                        switch (notes[pos].note) {
                            case DO1t:
                            case RE1t:
                            case FA1t:
                            case SO1t:
                            case LA1t:
                            case DO2t:
                            case RE2t:
                            case FA2t:
                            case SO2t:
                            case LA2t:
                                DrawImage2(gl, String.format("mn_nu%d", notes[pos].color + 1),
                                        scroll_pos + (NOTES_POS_Y[notes[pos].note - 1] - row * 180 - 19), 181 + notes[pos].pos_x - row * 640);
                                break;
                        }
                        // Notes of DO2 and above are drawn turned 180 degrees, except those with
                        // delay index 0, which use the separate mn_n1n image unturned.
                        float angle = 0;
                        if (notes[pos].note >= DO2) { //dao lai not nhac
                            angle = 180;
                        }
                        if (notes[pos].note >= DO2 && notes[pos].delay == 0) //mirror
                            DrawImage2CenterAngle(gl, String.format("mn_n%dn_%d", notes[pos].delay + 1, notes[pos].color + 1),
                                    scroll_pos + (NOTES_POS_Y[notes[pos].note - 1] - row * 180), 160 + notes[pos].pos_x - row * 640, 0);
                        else
                            DrawImage2CenterAngle(gl, String.format("mn_n%d_%d", notes[pos].delay + 1, notes[pos].color + 1),
                                    scroll_pos + (NOTES_POS_Y[notes[pos].note - 1] - row * 180), 160 + notes[pos].pos_x - row * 640, angle);
                    }
                }
            }
            // White strips hide rows that scroll under the palette on the left and the buttons on
            // the right.
            DrawImage3(gl, "dot_white", 0, 0, 50, 800);
            DrawImage3(gl, "dot_white", 400, 0, 50, 800);
            // The palette, arrows and pitch toggle are drawn only while no song is playing,
            // matching the touch handlers, which ignore them during playback.
            if (isPlayingSong) {
                DrawImage2(gl, "mn_bstop", 405 + 2, 382);
            } else {
                DrawImage2(gl, "mn_bplay", 405, 352);
                // The arrows follow the scroll target rather than the current scroll, so they
                // change as soon as a tap changes the target.
                if (scroll_pos_new < max_scroll) DrawImage2(gl, "mn_adown", 5, 800 - 110);
                if (scroll_pos_new > 0) DrawImage2(gl, "mn_aup", 405, 800 - 110);
                //bottom note set
                DrawImage2CenterPercent(gl, String.format("mn_n%d_%d", 1, bottom_notes_color[0] + 1), 1 + 6, 260, 0.60240f);
                // Palette notes centered at y 260, 330, 400 and 470 sit inside the touch bands
                // 230..300, 300..370, 370..440 and 440..510 that OnAllPressed checks.
                DrawImage2CenterPercent(gl, String.format("mn_n%d_%d", 2, bottom_notes_color[1] + 1), 1 + 6, 330, 0.60240f);
                DrawImage2CenterPercent(gl, String.format("mn_n%d_%d", 3, bottom_notes_color[2] + 1), 1 + 6, 400, 0.60240f);
                DrawImage2CenterPercent(gl, String.format("mn_n%d_%d", 4, bottom_notes_color[3] + 1), 1 + 24, 470, 0.60240f);
                // The toggle marker appears only when a note is selected and its pitch has a ...t
                // partner, which excludes MI and SI.
                if (select_note >= 0 && select_note < number_note) {
                    switch (notes[select_note].note) {
                        case DO1t:
                        case RE1t:
                        case FA1t:
                        case SO1t:
                        case LA1t:
                        case DO2t:
                        case RE2t:
                        case FA2t:
                        case SO2t:
                        case LA2t:
                        case DO1:
                        case RE1:
                        case FA1:
                        case SO1:
                        case LA1:
                        case DO2:
                        case RE2:
                        case FA2:
                        case SO2:
                        case LA2:
                            DrawImage2CenterPercent(gl, String.format("mn_nu%d", notes[select_note].color + 1), 25, 540, 1);
                            break;
                    }
                }
            }
            // Draws the carried note: either a palette note, or an existing note dragged out of
            // its cell and not yet put back.
            if (touch.id != -9999 && touch.select_delay != -1 && touch.select_note == -1) DrawImage2CenterAngle(gl, String.format("mn_n%d_%d", touch.select_delay + 1, touch.select_color + 1), touch.x, touch.y, 0);
        }

        // called when screen size is changed or created first time
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            gl.glClearColor(1, 1, 1, 1);
            screenWidth = width;
            screenHeight = height;
            // The virtual layout is 450 by 800, so a 1080 by 1920 surface scales by 2.4 both ways.
            screenScaleWidth = screenWidth / 450.0f;
            screenScaleHeight = screenHeight / 800.0f;

            gl.glViewport(0, 0, width, height);
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadIdentity();
            // Top is 0 and bottom is the height, so y grows downward, as touch coordinates do.
            gl.glOrthof(0f, screenWidth, screenHeight, 0f, -1f, 1f);

            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadIdentity();
        }

        // called when surface is created or recreated
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            gl.glEnable(GL10.GL_ALPHA_TEST);
            gl.glEnable(GL10.GL_BLEND);
            // With GL_ONE as the source factor, colors are expected to be already multiplied by
            // alpha.
            gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
            gl.glDisable(GL10.GL_DEPTH_TEST);
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            // A new surface brings a new GL context, so every image is flagged to load again on
            // its next draw.
            for (int i = 0; i < image_name.length; i++)
                image_need_load[i] = true;
        }
    }

    /**
     * note is a pitch constant DO1..LA2t, delay indexes NOTES_DELAY, and color 0..3 picks the
     * image variant. pos_x is the animated position along the staff; pos_x_new is its target,
     * index * 80. A slot starts as DO1, since the renderer may draw it as soon as an insert has
     * counted it and before the note is written.
     */
    class SNotes {
        int note = DO1;
        int delay;
        int color;
        float pos_x;
        float pos_x_new;
    }

    /**
     * Pointer state. A select_delay of -1 means nothing is carried; a select_note of -1 with a
     * delay set means a palette note is carried; otherwise select_note is the cell being edited.
     */
    class STouch {
        /**
         * -9999 after a release; before the first press it is 0.
         */
        int id;
        float x, y;
        float x_press, y_press;
        boolean move;
        int select_note;
        int select_delay;
        int select_color;
    }

    /**
     * Stops playback, restores the selection and returns false; returns true when no song was
     * playing.
     */
    public boolean onBackPressed() {
        if (isPlayingSong) {
            select_note = select_note_before_playing;
            StopLastSound();
            isPlayingSong = false;
            requestRender();
            return false;
        }
        return true;
    }

    /**
     * Converts each pointer to virtual units and dispatches it; the event is always consumed.
     */
    public boolean onTouchEvent(final MotionEvent event) {
        final int index = event.getActionIndex();
        final int pointerId = event.getPointerId(index);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                OnAllPressed(pointerId, event.getX(index) / screenScaleWidth, event.getY(index) / screenScaleHeight);
                break;
            case MotionEvent.ACTION_MOVE:
                // Move events report every pointer, and OnAllMoved drops all but the tracked one.
                for (int i = 0, pointerCount = event.getPointerCount(); i < pointerCount; i++)
                    OnAllMoved(event.getPointerId(i), event.getX(i) / screenScaleWidth, event.getY(i) / screenScaleHeight);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancel is handled as a release of the action pointer.
                OnAllReleased(pointerId, event.getX(index) / screenScaleWidth, event.getY(index) / screenScaleHeight);
                break;
        }
        return true;
    }

    /**
     * Starts tracking this pointer and clears any carried note. When no song is playing, a press
     * on the palette picks up that entry's delay and current color and gives the entry a new
     * random color. A press on a filled, visible cell selects it and picks up its note for
     * dragging.
     */
    void OnAllPressed(int id, float x, float y) {
        touch.id = id;
        touch.x = x;
        touch.x_press = x;
        touch.y = y;
        touch.y_press = y;
        touch.move = false;
        touch.select_note = -1;
        touch.select_delay = -1;
        touch.select_color = -1;
        if (isPlayingSong) return;
        // Palette bands are 70 units tall, starting at y 230, and a band's order equals its delay
        // index.
        if (x >= 0 && x < 50) {
            if (y >= 230 && y < 300) {
                touch.select_delay = 0;
                touch.select_color = bottom_notes_color[0];
                bottom_notes_color[0] = rand.nextInt(4);
                requestRender();
                return;
            } else if (y >= 300 && y < 370) {
                touch.select_delay = 1;
                touch.select_color = bottom_notes_color[1];
                bottom_notes_color[1] = rand.nextInt(4);
                requestRender();
                return;
            } else if (y >= 370 && y < 440) {
                touch.select_delay = 2;
                touch.select_color = bottom_notes_color[2];
                bottom_notes_color[2] = rand.nextInt(4);
                requestRender();
                return;
            } else if (y >= 440 && y < 510) {
                touch.select_delay = 3;
                touch.select_color = bottom_notes_color[3];
                bottom_notes_color[3] = rand.nextInt(4);
                requestRender();
                return;
            }
        }

        // Uses the same row count and visibility test as the renderer, so only cells that are
        // drawn can be hit.
        int number_row = (number_note - 1) / 8 + 2;
        if (x >= 56 && x < 394 && y >= 121 && y < 761) {
            for (int row = 0; row < number_row; row++) {
                if (scroll_pos - row * 180 >= 163 || scroll_pos - row * 180 < -343) continue;
                for (int col = 0; col < 8; col++) {
                    float x1 = 230 - row * 180 + scroll_pos;
                    float y1 = 120 + col * 80;
                    int pos = row * 8 + col;
                    // A press can select only filled cells; the empty tail cell accepts drops in
                    // OnAllMoved.
                    if (pos < number_note)
                        if (x >= x1 && x < x1 + 170 && y >= y1 && y < y1 + 80) {
                            select_note = pos;
                            touch.select_note = pos;
                            touch.select_delay = notes[select_note].delay;
                            touch.select_color = notes[select_note].color;
                            requestRender();
                            return;
                        }
                }
            }
        }
    }

    /**
     * Nothing happens until the pointer moves more than 10 units from the press point. An existing
     * note dragged inside its cell changes pitch with its horizontal position; once it leaves the
     * cell it is removed. A carried note is inserted into any visible cell the finger enters and
     * then follows as an existing note.
     */
    void OnAllMoved(int id, float x, float y) {
        if (touch.id != id) return;
        // move stays true for the rest of the gesture, which keeps the release from being handled
        // as a tap.
        if (Math.abs(touch.x_press - x) > 10 || Math.abs(touch.y_press - y) > 10)
            touch.move = true;
        if (isPlayingSong) return;
        if (touch.move && touch.select_delay != -1) {
            if (touch.select_note != -1) {
                // The cell comes from the note's index: index 11 gives row 1, column 3.
                int row = select_note / 8;
                int col = select_note % 8;
                float x1 = 230 - row * 180 + scroll_pos;
                float y1 = 120 + col * 80;
                if (x >= x1 && x < x1 + 170 && y >= y1 && y < y1 + 80) {
                    // The pitch comes from the horizontal offset through POS_NOTES; offsets under
                    // 20 give DO1.
                    int temp = 1;
                    if (x - x1 >= 20)
                        temp = POS_NOTES[(int) (x - x1 - 20) / 10];
                    // Redraws only when the pitch actually changes.
                    if (notes[select_note].note != temp) {
                        notes[select_note].note = temp;
                        requestRender();
                    }
                    return;
                }
                // the note was dragged out of its cell: remove it and try to insert it where it is now
                touch.select_delay = notes[select_note].delay;
                touch.select_color = notes[select_note].color;
                touch.select_note = -1;
                // Removal shifts each later slot down by one. Each slot takes its neighbour's
                // current pos_x but gets index*80 as its target, so the timer slides it into
                // place.
                number_note -= 1;
                for (int i = select_note; i < number_note; i++) {
                    notes[i].note = notes[i + 1].note;
                    notes[i].delay = notes[i + 1].delay;
                    notes[i].color = notes[i + 1].color;
                    notes[i].pos_x = notes[i + 1].pos_x;
                    notes[i].pos_x_new = i * 80;
                }
                // The row count is recomputed for the shortened song.
                int number_row = (number_note - 1) / 8 + 2;
                if (x >= 56 && x < 394 && y >= 121 && y < 761) {
                    for (row = 0; row < number_row; row++) {
                        if (scroll_pos - row * 180 >= 163 || scroll_pos - row * 180 < -343) continue;
                        for (col = 0; col < 8; col++) {
                            x1 = 230 - row * 180 + scroll_pos;
                            y1 = 120 + col * 80;
                            int pos = row * 8 + col;
                            // pos == number_note allows a drop into the first empty cell, which
                            // appends the note.
                            if (pos <= number_note && pos < NUMBER_NOTE_MAX)
                                if (x >= x1 && x < x1 + 170 && y >= y1 && y < y1 + 80) {
                                    select_note = pos;
                                    touch.select_note = pos;
                                    // The count grows only while below the pool size; the shift
                                    // loop then opens slot select_note.
                                    if (number_note < NUMBER_NOTE_MAX) number_note += 1;
                                    for (int i = number_note - 1; i > select_note; i--) {
                                        notes[i].note = notes[i - 1].note;
                                        notes[i].delay = notes[i - 1].delay;
                                        notes[i].color = notes[i - 1].color;
                                        notes[i].pos_x = notes[i - 1].pos_x;
                                        notes[i].pos_x_new = i * 80;
                                    }
                                    int temp = 1;
                                    if (x - x1 >= 20)
                                        temp = POS_NOTES[(int) (x - x1 - 20) / 10];

                                    notes[select_note].note = temp;
                                    notes[select_note].delay = touch.select_delay;
                                    notes[select_note].color = touch.select_color;
                                    // The inserted note is placed directly at its target, while
                                    // shifted notes slide there.
                                    notes[select_note].pos_x = notes[select_note].pos_x_new = select_note * 80;
                                    requestRender();
                                    return;
                                }
                        }
                    }
                }
                // No cell was hit, so the removed note stays out of the song and is drawn under
                // the finger; releasing now leaves it removed.
                touch.x = x;
                touch.y = y;
                requestRender();
                return;
            } else {
                // A carried palette note is inserted into the cell it hits, in the same way as a
                // re-dropped note.
                int number_row = (number_note - 1) / 8 + 2;
                if (x >= 56 && x < 394 && y >= 121 && y < 761) {
                    for (int row = 0; row < number_row; row++) {
                        if (scroll_pos - row * 180 >= 163 || scroll_pos - row * 180 < -343)
                            continue;
                        for (int col = 0; col < 8; col++) {
                            float x1 = 230 - row * 180 + scroll_pos;
                            float y1 = 120 + col * 80;
                            int pos = row * 8 + col;
                            if (pos <= number_note && pos < NUMBER_NOTE_MAX)
                                if (x >= x1 && x < x1 + 170 && y >= y1 && y < y1 + 80) {
                                    select_note = pos;
                                    touch.select_note = pos;
                                    if (number_note < NUMBER_NOTE_MAX) number_note += 1;
                                    for (int i = number_note - 1; i > select_note; i--) {
                                        notes[i].note = notes[i - 1].note;
                                        notes[i].delay = notes[i - 1].delay;
                                        notes[i].color = notes[i - 1].color;
                                        notes[i].pos_x = notes[i - 1].pos_x;
                                        notes[i].pos_x_new = i * 80;
                                    }
                                    int temp = 1;
                                    if (x - x1 >= 20)
                                        temp = POS_NOTES[(int) (x - x1 - 20) / 10];

                                    notes[select_note].note = temp;
                                    notes[select_note].delay = touch.select_delay;
                                    notes[select_note].color = touch.select_color;
                                    notes[select_note].pos_x = notes[select_note].pos_x_new = select_note * 80;
                                    requestRender();
                                    return;
                                }
                        }
                    }
                }
            }
            // Outside any cell the carried note simply follows the finger.
            touch.x = x;
            touch.y = y;
            requestRender();
        }
    }

    /**
     * Handles release of the tracked pointer. After a drag it only records the last position, and
     * resetting id also stops drawing the carried note. A tap acts on the buttons: play from
     * start, play from the selection, stop, the pitch toggle, and the two scroll arrows.
     */
    void OnAllReleased(int id, float x, float y) {
        if (touch.id != id) return;
        touch.id = -9999;
        if (touch.move) {
            touch.x = x;
            touch.y = y;
            requestRender();
            return;
        }
        // Right column: while playing, y 362..438 stops playback; otherwise 332..400 plays from
        // the first note and 400..468 plays from the selection.
        if (x >= 400 && x < 450) {
            if (isPlayingSong) {
                if (y >= 362 && y < 438) {
                    select_note = select_note_before_playing;
                    StopLastSound();
                    isPlayingSong = false;
                    requestRender();
                    return;
                }
            } else {
                if (y >= 332 && y < 400) {
                    select_note_before_playing = select_note;
                    select_note = 0;
                    scroll_pos_new = (select_note / 8) * 180;
                    // With an empty song nothing starts and the view stays idle.
                    if (select_note < number_note) {
                        note_ms = 0;
                        startPlayingSong = true;
                        isPlayingSong = true;
                        // Goes through PlaySound, which stops whatever was sounding before the
                        // lead-in begins.
                        PlaySound("empty", 0);
                        requestRender();
                    }
                    return;
                } else if (y >= 400 && y < 468) {
                    select_note_before_playing = select_note;
                    // A selection out of range, such as 0 in an empty song, falls back to the
                    // first note.
                    if (select_note < 0 || select_note >= number_note) select_note = 0;
                    scroll_pos_new = (select_note / 8) * 180;
                    if (select_note < number_note) {
                        note_ms = 0;
                        startPlayingSong = true;
                        isPlayingSong = true;
                        PlaySound("empty", 0);
                        requestRender();
                    }
                    return;
                }
            }
        }
        if (isPlayingSong) return;
        // Toggle area x 0..50, y 510..580: a base pitch steps up to its ...t partner and back
        // again, so RE1 (3) becomes RE1t (4). MI and SI are not listed and stay unchanged.
        if (x >= 0 && x < 50 && y >= 510 && y < 580) {
            if (select_note >= 0 && select_note < number_note)
                switch (notes[select_note].note) {
                    case DO1:
                    case RE1:
                    case FA1:
                    case SO1:
                    case LA1:
                    case DO2:
                    case RE2:
                    case FA2:
                    case SO2:
                    case LA2:
                        notes[select_note].note += 1;
                        break;
                    case DO1t:
                    case RE1t:
                    case FA1t:
                    case SO1t:
                    case LA1t:
                    case DO2t:
                    case RE2t:
                    case FA2t:
                    case SO2t:
                    case LA2t:
                        notes[select_note].note -= 1;
                        break;
                }
            requestRender();
            return;
        }

        // Bottom corners scroll: the left one moves the target one row further while rows remain
        // beyond the first two, and the right one moves it back toward 0. The timer then performs
        // the slide and the redraw.
        if (y >= 670 && y < 800) {
            if (x >= 0 && x < 50) {
                int number_row = (number_note - 1) / 8 + 2;
                // 17 notes give 4 rows, so the target can go up to 360.
                if (scroll_pos_new < (number_row - 2) * 180) scroll_pos_new += 180;
                return;
            } else if (x >= 400 && x < 450) {
                if (scroll_pos_new > 0) scroll_pos_new -= 180;
                return;
            }
        }
        // Any other tap only redraws.
        requestRender();
    }
}
