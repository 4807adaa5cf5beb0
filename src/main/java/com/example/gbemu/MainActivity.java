/*
 * Runs an emulator front end on Android. It reads a ROM chosen with the document picker, builds a
 * console from its bytes, and either steps it on short-lived worker threads or drives it
 * continuously on an emulation thread paired with an audio pump thread. Every call that advances
 * or mutates the console runs under emuLock. Finished frames reach the UI through copies or
 * through one shared buffer gated by frameUiPending. Touch controls and gamepad keys and axes fill
 * separate pressed arrays that are merged before reaching the console. Fullscreen mode swaps
 * between two view trees that mirror the same screen and controls.
 */
package com.example.gbemu;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.input.InputManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Activity that owns the console, the audio track and both control layouts; it also listens for
 * input device hotplug and for changes on both D-pad views.
 */
public class MainActivity extends AppCompatActivity implements InputManager.InputDeviceListener, DPadView.Listener {
    /**
     * console is volatile because worker loops compare it against the instance they were started
     * with, and stop as soon as a new ROM replaces it.
     */
    private volatile SnesConsole console; private SnesScreen screen;
    private Button resetBtn, frameStepBtn, secondStepBtn, runPauseBtn, muteBtn, fullscreenBtn, infoBtn, fullscreenExitBtn, fullscreenRunPauseBtn;
    private TextView status, runtimeStatus;
    private View coverCard;
    private ImageView coverImage;
    private TextView coverTitle, coverMeta, coverSource;
    private CoverArtManager coverArtManager;
    private TextView volumeLabel;
    private SeekBar volumeSeek;
    private View mainScroll;
    private View fullscreenOverlay;
    private SnesScreen fullscreenScreen;
    private boolean fullscreenMode = false;
    /**
     * Cover callbacks compare their own CRC against this value and drop results that belong to a
     * ROM no longer shown.
     */
    private volatile String activeCoverCrc = "";
    private float userVolume = 0.80f;
    private boolean audioMuted = false;
    private String audioState = "ready";
    private volatile AudioTrack audioTrack;
    /**
     * FRAME_NS is the pacing period of the continuous loop, about 60.1 frames per second (1e9 /
     * 16_639_267). Loop iterations longer than SPIKE_NS (25 ms) are counted as spikes. file holds
     * the display name of the loaded ROM.
     */
    private String file=""; private static final long FRAME_NS=16_639_267L; private static final long SPIKE_NS=25_000_000L;
    /**
     * Number of stereo sample pairs over which the startup fade ramps from almost silent to full
     * gain.
     */
    private static final int AUDIO_FADE_FRAMES = 1120;
    /**
     * Guards every call that runs, resets or copies from the console, so frames and audio buffers
     * are never read mid-frame.
     */
    private final Object emuLock = new Object();
    private volatile boolean emulationRunning=false; private volatile Thread emulationThread;
    private volatile Thread audioPumpThread;
    /**
     * Timing statistics written by the emulation loop and reset by startContinuous before each
     * run.
     */
    private volatile double lastFrameTimeMs=0; private volatile double worstFrameTimeMs=0; private volatile long frameSpikeCount=0; private volatile long presentationSkips=0;
    /**
     * uiFrameBuffer is shared by the emulation thread and the UI thread. frameUiPending stays set
     * while a posted frame has not yet been drawn, so the buffer is refilled only after the UI has
     * finished with it. statsUiPending limits runtime text posts to one outstanding at a time.
     */
    private final int[] uiFrameBuffer=new int[SnesPPU.WIDTH*SnesPPU.HEIGHT]; private final AtomicBoolean frameUiPending=new AtomicBoolean(false); private final AtomicBoolean statsUiPending=new AtomicBoolean(false);
    private DPadView dpadView,fullscreenDpadView; private TextView aBtn,bBtn,xBtn,yBtn,fullscreenABtn,fullscreenBBtn,fullscreenXBtn,fullscreenYBtn; private Button lBtn,rBtn,startBtn,selectBtn,fullscreenLBtn,fullscreenRBtn,fullscreenStartBtn,fullscreenSelectBtn; private TextView gamepadStatus;
    /**
     * All three arrays are indexed by SnesInput button number. touchDown and gamepadDown record
     * each source separately, and inputDown holds their OR, which is the state last sent to the
     * console.
     */
    private final boolean[] inputDown=new boolean[SnesInput.COUNT]; private final boolean[] touchDown=new boolean[SnesInput.COUNT]; private final boolean[] gamepadDown=new boolean[SnesInput.COUNT]; private String lastInput="—";
    /**
     * stickXState and stickYState hold the last resolved stick direction per axis as -1, 0 or 1.
     * audioNeedsPrime is true for a freshly built track, so that its first start writes a block of
     * silence.
     */
    private volatile boolean audioNeedsPrime=true; private int audioFadeFrameIndex=0; private int audioFadeFramesRemaining=0; private int stickXState=0,stickYState=0; private static final float STICK_PRESS=0.55f,STICK_RELEASE=0.30f; private InputManager inputManager;
    /**
     * Registered as a field initializer, so registration happens before the activity starts. A
     * cancelled pick delivers null, which is ignored.
     */
    private final ActivityResultLauncher<String[]> picker = registerForActivityResult(new ActivityResultContracts.OpenDocument(), u->{if(u!=null)load(u);});

    /**
     * Binds views and listeners. Game controls start disabled, and only a successful load enables
     * them.
     */
    @Override protected void onCreate(Bundle b){
        super.onCreate(b); setContentView(R.layout.activity_main);
        coverCard=findViewById(R.id.coverCard); coverImage=findViewById(R.id.coverImage); coverTitle=findViewById(R.id.coverTitle); coverMeta=findViewById(R.id.coverMeta); coverSource=findViewById(R.id.coverSource); coverArtManager=new CoverArtManager(this);
        Button open=findViewById(R.id.openRomButton); resetBtn=findViewById(R.id.resetButton); frameStepBtn=findViewById(R.id.frameStepButton); secondStepBtn=findViewById(R.id.secondStepButton); Button diagnose=findViewById(R.id.diagnoseButton); Button copyLog=findViewById(R.id.copyLogButton); runPauseBtn=findViewById(R.id.runPauseButton); status=findViewById(R.id.statusText); runtimeStatus=findViewById(R.id.runtimeStatus); screen=findViewById(R.id.screen); screen.setStretchToFill(true); muteBtn=findViewById(R.id.muteButton); volumeSeek=findViewById(R.id.volumeSeek); volumeLabel=findViewById(R.id.volumeLabel); fullscreenBtn=findViewById(R.id.fullscreenButton); infoBtn=findViewById(R.id.infoButton); mainScroll=findViewById(R.id.mainScroll); fullscreenOverlay=findViewById(R.id.fullscreenOverlay); fullscreenScreen=findViewById(R.id.fullscreenScreen); fullscreenScreen.setStretchToFill(true); fullscreenExitBtn=findViewById(R.id.fullscreenExitButton); fullscreenRunPauseBtn=findViewById(R.id.fullscreenPauseButton);
        // Pad the scrolling content so it stays clear of the system bars.
        ViewCompat.setOnApplyWindowInsetsListener(mainScroll,(v,insets)->{
            Insets bars=insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left,bars.top,bars.right,bars.bottom);
            return insets;
        });
        // Requests insets at once so the system-bar padding applies on the first layout.
        ViewCompat.requestApplyInsets(mainScroll);
        dpadView=findViewById(R.id.dpadView); gamepadStatus=findViewById(R.id.gamepadStatus); aBtn=findViewById(R.id.aButton); bBtn=findViewById(R.id.bButton); xBtn=findViewById(R.id.xButton); yBtn=findViewById(R.id.yButton); lBtn=findViewById(R.id.lButton); rBtn=findViewById(R.id.rButton); startBtn=findViewById(R.id.startButton); selectBtn=findViewById(R.id.selectButton);
        fullscreenDpadView=findViewById(R.id.fullscreenDpadView); fullscreenABtn=findViewById(R.id.fullscreenAButton); fullscreenBBtn=findViewById(R.id.fullscreenBButton); fullscreenXBtn=findViewById(R.id.fullscreenXButton); fullscreenYBtn=findViewById(R.id.fullscreenYButton); fullscreenLBtn=findViewById(R.id.fullscreenLButton); fullscreenRBtn=findViewById(R.id.fullscreenRButton); fullscreenStartBtn=findViewById(R.id.fullscreenStartButton); fullscreenSelectBtn=findViewById(R.id.fullscreenSelectButton);
        // Stops emulation before the picker opens. The MIME list also accepts any file type,
        // because ROM files rarely carry a specific type.
        open.setOnClickListener(v->{stopContinuous(); picker.launch(new String[]{"application/octet-stream","*/*"});});
        runPauseBtn.setOnClickListener(v->toggleContinuous());
        diagnose.setOnClickListener(v->{stopContinuous(); status.setText(SnesConsole.internalDiagnostics());});
        // Copies whatever text the status view currently shows, which may be a diagnostic dump or
        // a run result.
        copyLog.setOnClickListener(v->{CharSequence log=status.getText(); ClipboardManager clipboard=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE); clipboard.setPrimaryClip(ClipData.newPlainText("SNES KING Diagnostics",log)); Toast.makeText(this,"Diagnostic log copied",Toast.LENGTH_SHORT).show();});
        resetBtn.setOnClickListener(v->resetGame()); frameStepBtn.setOnClickListener(v->runFrame()); secondStepBtn.setOnClickListener(v->runSecond());
        fullscreenBtn.setOnClickListener(v->setFullscreenMode(true)); fullscreenExitBtn.setOnClickListener(v->setFullscreenMode(false)); fullscreenRunPauseBtn.setOnClickListener(v->toggleContinuous()); infoBtn.setOnClickListener(v->showInfoDialog());
        // The starting progress of 80 matches the userVolume default of 0.80f.
        volumeSeek.setProgress(80); volumeLabel.setText("Volume 80%");
        // Progress 0–100 maps linearly to track volume, for example 35 becomes 0.35. Passing fps
        // -1 makes updateRuntime show a dash instead of a rate.
        volumeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){ @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){ userVolume=progress/100f; volumeLabel.setText("Volume "+progress+"%"); applyAudioVolume(); SnesConsole local=console; updateRuntime(emulationRunning,-1,local==null?0:local.getTotalFrames()); } @Override public void onStartTrackingTouch(SeekBar seekBar){} @Override public void onStopTrackingTouch(SeekBar seekBar){} });
        // Muting changes only the flag, so userVolume is kept and unmuting restores the previous
        // level.
        muteBtn.setOnClickListener(v->{audioMuted=!audioMuted; muteBtn.setText(audioMuted?"🔇   Muted":"🔊   Audio on"); applyAudioVolume(); SnesConsole local=console; updateRuntime(emulationRunning,-1,local==null?0:local.getTotalFrames());});
        // Both D-pads feed the same touchDown entries, so the normal and fullscreen pads act as
        // one control.
        dpadView.setListener(this); fullscreenDpadView.setListener(this);
        bindControl(aBtn,SnesInput.BTN_A,"A"); bindControl(bBtn,SnesInput.BTN_B,"B"); bindControl(xBtn,SnesInput.BTN_X,"X"); bindControl(yBtn,SnesInput.BTN_Y,"Y"); bindControl(lBtn,SnesInput.BTN_L,"L"); bindControl(rBtn,SnesInput.BTN_R,"R"); bindControl(startBtn,SnesInput.BTN_START,"START"); bindControl(selectBtn,SnesInput.BTN_SELECT,"SELECT");
        bindControl(fullscreenABtn,SnesInput.BTN_A,"A"); bindControl(fullscreenBBtn,SnesInput.BTN_B,"B"); bindControl(fullscreenXBtn,SnesInput.BTN_X,"X"); bindControl(fullscreenYBtn,SnesInput.BTN_Y,"Y"); bindControl(fullscreenLBtn,SnesInput.BTN_L,"L"); bindControl(fullscreenRBtn,SnesInput.BTN_R,"R"); bindControl(fullscreenStartBtn,SnesInput.BTN_START,"START"); bindControl(fullscreenSelectBtn,SnesInput.BTN_SELECT,"SELECT");
        // A null handler delivers device callbacks on the calling thread's looper, here the main
        // thread. The runtime line starts as stopped with zero frames.
        inputManager=(InputManager)getSystemService(INPUT_SERVICE); if(inputManager!=null)inputManager.registerInputDeviceListener(this,null); refreshGamepadStatus(); setGameControlsEnabled(false); updateRuntime(false,0,0);
    }

    /**
     * Switches which view tree is visible, then repaints both screens with a frame copied under
     * emuLock, so the newly shown screen is not blank while paused.
     */
    private void setFullscreenMode(boolean enabled){
        fullscreenMode=enabled;
        if(fullscreenOverlay!=null)fullscreenOverlay.setVisibility(enabled?View.VISIBLE:View.GONE);
        if(mainScroll!=null)mainScroll.setVisibility(enabled?View.GONE:View.VISIBLE);
        SnesConsole local=console;
        if(local!=null){ int[] pixels; synchronized(emuLock){pixels=local.copyFrame();} presentFrame(pixels); }
        applyFullscreenSystemUi();
        syncRunButtons();
        // The main scroll was hidden while the bars were gone, so its inset padding is requested
        // again.
        if(!enabled) ViewCompat.requestApplyInsets(mainScroll);
    }

    /**
     * Uses both the insets controller and the legacy system UI flags, and keeps the screen on only
     * while fullscreen.
     */
    private void applyFullscreenSystemUi(){
        View decor=getWindow().getDecorView();
        WindowInsetsControllerCompat controller=WindowCompat.getInsetsController(getWindow(), decor);
        if(fullscreenMode){
            // Lets content draw behind the system bars.
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            controller.hide(WindowInsetsCompat.Type.systemBars());
            // A swipe shows the bars briefly; they hide again on their own.
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }else{
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            controller.show(WindowInsetsCompat.Type.systemBars());
            WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * The same pixel array goes to both screens, so the hidden one is already current when the
     * mode flips. A null array is skipped.
     */
    private void presentFrame(int[] pixels){
        if(pixels==null) return;
        if(screen!=null) screen.setFrame(pixels);
        if(fullscreenScreen!=null) fullscreenScreen.setFrame(pixels);
    }

    /**
     * The label always follows emulationRunning, so both run buttons agree after every start or
     * stop.
     */
    private void syncRunButtons(){
        String text=emulationRunning?"Ⅱ   Pause":"▶   Run";
        if(runPauseBtn!=null)runPauseBtn.setText(text);
        if(fullscreenRunPauseBtn!=null)fullscreenRunPauseBtn.setText(text);
    }
    private void showInfoDialog(){
        TextView message=new TextView(this);
        // Converts 22 dp to pixels; for example, density 2.0 gives 44 px.
        int padding=Math.round(22*getResources().getDisplayMetrics().density);
        message.setPadding(padding,padding,padding,0);
        // LinkMovementMethod makes the auto-linked web address tappable inside the dialog.
        message.setTextSize(16); message.setAutoLinkMask(Linkify.WEB_URLS); message.setLinksClickable(true); message.setMovementMethod(LinkMovementMethod.getInstance()); message.setText("© Sample Author, Sample Studio\nhttps://studio.example");
        new AlertDialog.Builder(this).setTitle("SNES KING Emulator").setView(message).setPositiveButton("OK",null).show();
    }

    /**
     * Down marks the button pressed in touchDown; up or cancel releases it and calls performClick
     * for accessibility. Every action, including moves, returns true, so the view keeps the
     * gesture. Sliding a finger off the view does not release the button until up or cancel
     * arrives.
     */
    private void bindControl(View v,int button,String name){ v.setOnTouchListener((view,e)->{ int action=e.getActionMasked(); if(action==MotionEvent.ACTION_DOWN){view.setPressed(true); setSourceInput(touchDown,button,true,name); return true;} if(action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_CANCEL){view.setPressed(false); setSourceInput(touchDown,button,false,name); view.performClick(); return true;} return true;}); }
    /**
     * All four directions are forwarded on every change. setSourceInput ignores the unchanged
     * ones, so only real transitions reach the console.
     */
    @Override public void onDPadChanged(boolean up,boolean down,boolean left,boolean right){ setSourceInput(touchDown,SnesInput.BTN_UP,up,"UP"); setSourceInput(touchDown,SnesInput.BTN_DOWN,down,"DOWN"); setSourceInput(touchDown,SnesInput.BTN_LEFT,left,"LEFT"); setSourceInput(touchDown,SnesInput.BTN_RIGHT,right,"RIGHT"); }
    /**
     * Out-of-range buttons and repeats of the current state are ignored. The effective state is
     * the OR of touch and gamepad, so releasing a touch button while the pad still holds it keeps
     * it down, and the console is told only when that OR changes. Touch input always refreshes the
     * runtime line, but gamepad input refreshes it only while paused.
     */
    private void setSourceInput(boolean[]source,int button,boolean down,String name){ if(button<0||button>=source.length||source[button]==down)return; source[button]=down; boolean effective=touchDown[button]||gamepadDown[button]; SnesConsole local=console; if(inputDown[button]!=effective){ inputDown[button]=effective; if(local!=null)local.setButton(button,effective); } lastInput=name+(down?" ↓":" ↑"); if(local!=null&&(source!=gamepadDown||!emulationRunning))updateRuntime(emulationRunning,-1,local.getTotalFrames()); }
    /**
     * names is indexed by button number, so its order must match the SnesInput numbering. Held
     * buttons are joined with '+'; for example, RIGHT and A held give "→+A", and nothing held
     * gives "—".
     */
    private String heldInputs(){ String[]names={"→","←","↑","↓","A","B","SELECT","START","X","Y","L","R"}; StringBuilder b=new StringBuilder(); for(int i=0;i<inputDown.length;i++) if(inputDown[i]){ if(b.length()!=0)b.append('+'); b.append(names[i]); } return b.length()==0?"—":b.toString(); }
    /**
     * Tells the console every button is up, then clears all three arrays, both stick states and
     * the pressed visuals. This leaves no button stuck across load, reset or pause.
     */
    private void releaseAllInputs(){ SnesConsole local=console; if(local!=null) for(int i=0;i<inputDown.length;i++) local.setButton(i,false); for(int i=0;i<inputDown.length;i++) inputDown[i]=touchDown[i]=gamepadDown[i]=false; stickXState=stickYState=0; View[]views={aBtn,bBtn,xBtn,yBtn,lBtn,rBtn,startBtn,selectBtn,fullscreenABtn,fullscreenBBtn,fullscreenXBtn,fullscreenYBtn,fullscreenLBtn,fullscreenRBtn,fullscreenStartBtn,fullscreenSelectBtn}; for(View v:views)if(v!=null)v.setPressed(false); if(dpadView!=null)dpadView.setPressed(false); if(fullscreenDpadView!=null)fullscreenDpadView.setPressed(false); }

    /**
     * Input is stopped and released before the console is replaced, and console is swapped under
     * emuLock. Any failure, including in cover lookup, clears console, so the previous game is
     * unloaded too.
     */
    private void load(Uri u){ stopContinuous(); releaseAllInputs(); try{ byte[] rom=read(u); file=name(u); SnesCartridge coverCart=new SnesCartridge(rom); CoverArtManager.Metadata meta=coverArtManager.identify(rom,coverCart,file); SnesConsole newConsole=new SnesConsole(rom); synchronized(emuLock){console=newConsole;} setGameControlsEnabled(true); presentFrame(newConsole.copyFrame()); status.setText("ROM loaded: "+file+"\n\n"+newConsole.cartridgeInfo()); updateRuntime(false,0,0); showCover(meta); }catch(Exception e){ console=null; setGameControlsEnabled(false); if(coverCard!=null)coverCard.setVisibility(View.GONE); status.setText("Error:\n"+e); Toast.makeText(this,"ROM could not be loaded.",Toast.LENGTH_LONG).show(); } }
    /**
     * activeCoverCrc is set before the lookup starts, so any callback from an earlier ROM no
     * longer matches. Callbacks are posted to the UI thread and discarded if another cover became
     * active or the activity is finishing.
     */
    private void showCover(CoverArtManager.Metadata meta){
        if(coverCard==null||coverArtManager==null||meta==null)return;
        activeCoverCrc=meta.crc32;
        coverCard.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the image's space in the layout while the lookup runs.
        coverImage.setImageDrawable(null); coverImage.setVisibility(View.INVISIBLE);
        coverTitle.setText(meta.displayTitle); coverMeta.setText(meta.region+"  ·  "+meta.romKiB+" KiB  ·  CRC32 "+meta.crc32); coverSource.setText("👑  Searching for original box art …");
        coverArtManager.loadCover(meta,new CoverArtManager.Callback(){
            @Override public void onLoaded(Bitmap bitmap,String matchedName,boolean fromCache){
                runOnUiThread(()->{ if(!meta.crc32.equals(activeCoverCrc)||isFinishing())return; coverImage.setImageBitmap(bitmap); coverImage.setVisibility(View.VISIBLE); coverSource.setText(fromCache?"✓ Cover loaded from local cache":"✓ Cover found · saved for offline use"); });
            }
            @Override public void onNotFound(){ runOnUiThread(()->{ if(!meta.crc32.equals(activeCoverCrc)||isFinishing())return; coverImage.setVisibility(View.GONE); coverSource.setText("No box art found · a No-Intro ROM filename improves matching"); }); }
        });
    }
    /**
     * resetBtn and runPauseBtn are dereferenced directly, while the other views are null-checked.
     */
    private void setGameControlsEnabled(boolean on){
        resetBtn.setEnabled(on); if(frameStepBtn!=null)frameStepBtn.setEnabled(on); if(secondStepBtn!=null)secondStepBtn.setEnabled(on); runPauseBtn.setEnabled(on);
        if(dpadView!=null)dpadView.setEnabled(on); if(fullscreenDpadView!=null)fullscreenDpadView.setEnabled(on);
        View[]controls={aBtn,bBtn,xBtn,yBtn,lBtn,rBtn,startBtn,selectBtn,fullscreenABtn,fullscreenBBtn,fullscreenXBtn,fullscreenYBtn,fullscreenLBtn,fullscreenRBtn,fullscreenStartBtn,fullscreenSelectBtn};
        for(View v:controls)if(v!=null)v.setEnabled(on); if(fullscreenRunPauseBtn!=null)fullscreenRunPauseBtn.setEnabled(on);
    }
    /**
     * Stops the run loop and releases inputs first, then resets under emuLock so no worker is
     * mid-frame. The frame counter shown restarts at 0.
     */
    private void resetGame(){ stopContinuous(); releaseAllInputs(); SnesConsole local=console; if(local==null)return; synchronized(emuLock){local.reset();} presentFrame(local.copyFrame()); status.setText("Reset.\n\n"+file+"\n\n"+local.cartridgeInfo()); updateRuntime(false,0,0); }
    private void toggleContinuous(){ if(emulationRunning) stopContinuous(); else startContinuous(); }
    /**
     * Runs steps in this order: clear queued PCM, get or build the track, flush it, prime it with
     * silence once per new track, restart the fade, and call play. Only then is emulationRunning
     * set, the audio thread started and finally the emulation thread started.
     */
    private void startContinuous(){
        SnesConsole local=console; if(local==null||emulationRunning)return;
        // Drops audio produced during single stepping so it is not played at the start of the run.
        synchronized(emuLock){local.clearAudioPcm();}
        boolean hasAudio=ensureAudioTrack();
        // 512 zeros are 256 stereo pairs of silence written ahead of real samples. Any exception
        // leaves audioState at "error", and emulation still starts.
        if(hasAudio) try{AudioTrack track=audioTrack; if(track!=null){track.flush(); if(audioNeedsPrime){short[] silence=new short[512]; track.write(silence,0,silence.length); audioNeedsPrime=false;} audioFadeFrameIndex=0; audioFadeFramesRemaining=AUDIO_FADE_FRAMES; track.play(); audioState="running";}}catch(Exception e){audioState="error";}
        // emulationRunning must be true before the threads start, or their loop conditions fail at
        // once.
        lastFrameTimeMs=0; worstFrameTimeMs=0; frameSpikeCount=0; presentationSkips=0; emulationRunning=true; syncRunButtons(); updateRuntime(true,0,local.getTotalFrames());
        // The thread field is set before start(), because audioPumpLoop exits as soon as
        // audioPumpThread is not itself.
        if(hasAudio){ Thread audioThread=new Thread(()->audioPumpLoop(local),"SNES-Audio"); audioPumpThread=audioThread; audioThread.start(); }
        Thread thread=new Thread(()->continuousLoop(local),"SNES-Emulation"); emulationThread=thread; thread.start();
    }
    /**
     * Advances one frame per FRAME_NS deadline, hands every other frame to the UI when the UI is
     * free, and posts FPS and diagnostics at fixed intervals.
     */
    private void continuousLoop(SnesConsole local){
        try{android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);}catch(Exception ignored){}
        // nextFrame is an absolute deadline. The stats fields track a one-second FPS window, a 250
        // ms runtime-post interval and the worst loop time inside the current window.
        long nextFrame=System.nanoTime(); long lastLoopStartNs=0,statsWindowNs=nextFrame,statsLastPostNs=statsWindowNs,worstWindowNs=0; int statsFrames=0; double shownFps=0.0;
        // The loop ends when emulation stops, when console is replaced, when a newer thread owns
        // emulationThread, or on interrupt. Each check lets an old thread exit without driving the
        // new game.
        while(emulationRunning&&console==local&&emulationThread==Thread.currentThread()&&!Thread.currentThread().isInterrupted()){
            long nowNs=System.nanoTime();
            // dt is measured between loop starts, and the first pass is skipped because
            // lastLoopStartNs is still 0. For example, a 30 ms dt raises the window worst and
            // counts one spike.
            if(lastLoopStartNs!=0){ long dt=nowNs-lastLoopStartNs; lastFrameTimeMs=dt/1_000_000.0; if(dt>worstWindowNs)worstWindowNs=dt; if(dt>SPIKE_NS)frameSpikeCount++; }
            lastLoopStartNs=nowNs;
            // Only every second frame is rendered; a frame is handed to the UI only when the previous one was shown.
            boolean drawFrame=(local.getTotalFrames()&1L)==0L;
            // compareAndSet claims the shared buffer. If the UI has not drawn the last post, the
            // frame is still rendered but not posted, and a presentation skip is counted.
            boolean postFrame=drawFrame&&frameUiPending.compareAndSet(false,true);
            if(drawFrame&&!postFrame)presentationSkips++;
            // The buffer copy is made inside the same lock as the frame, so it always holds a
            // complete frame.
            boolean advanced; synchronized(emuLock){advanced=local.runFrameFast(1000000,drawFrame); if(postFrame)local.copyFrameInto(uiFrameBuffer);}
            // On an emulator error the loop snapshots diagnostics under the lock, stops both
            // threads' run conditions, and pauses audio. It releases frameUiPending because no
            // frame post will be made, then shows the final frame and diagnostics and exits.
            if(!local.getLastError().isEmpty()){
                int[] pixels; SnesConsole.RunResult live; synchronized(emuLock){pixels=local.copyFrame(); live=local.snapshotDiagnostic(advanced);} final double frozenShownFps=shownFps; emulationRunning=false; Thread at=audioPumpThread; audioPumpThread=null; if(at!=null)at.interrupt(); pauseAudioOutput(); if(postFrame)frameUiPending.set(false); runOnUiThread(()->{syncRunButtons(); presentFrame(pixels); status.setText(file+"\n\n"+local.cartridgeInfo()+"\n\n"+live.text()); updateRuntime(false,frozenShownFps,local.getTotalFrames());}); break;
            }
            // The finally block clears the pending flag even if drawing throws. Frames from a
            // console that has since been replaced are not drawn.
            if(postFrame) runOnUiThread(()->{try{if(console==local)presentFrame(uiFrameBuffer);}finally{frameUiPending.set(false);} });
            statsFrames++; long now=System.nanoTime(); long statsElapsedNs=now-statsWindowNs;
            // After at least one second, FPS is frames × 1e9 / elapsed; for example, 60 frames in
            // 1.002 s gives about 59.9. The worst loop time of that window is then published and
            // the window restarts.
            if(statsElapsedNs>=1_000_000_000L){ shownFps=statsFrames*1_000_000_000.0/statsElapsedNs; statsFrames=0; statsWindowNs=now; worstFrameTimeMs=worstWindowNs/1_000_000.0; worstWindowNs=0; String liveDiag=local.liveDiagnostic(); runOnUiThread(()->{if(console==local&&emulationRunning)status.setText(file+"\n\n"+local.cartridgeInfo()+"\n\nLIVE:\n"+liveDiag);}); }
            // Runtime text is posted at most every 250 ms, and never while an earlier post is
            // still waiting.
            if(now-statsLastPostNs>=250_000_000L&&statsUiPending.compareAndSet(false,true)){ final double fpsToPost=shownFps; final long frameNow=local.getTotalFrames(); statsLastPostNs=now; runOnUiThread(()->{try{if(console==local)updateRuntime(true,fpsToPost,frameNow);}finally{statsUiPending.set(false);} }); }
            // Deadlines advance from the previous deadline, not from now, so small oversleeps do
            // not add up to drift.
            nextFrame+=FRAME_NS; long sleepNs=nextFrame-System.nanoTime();
            // sleepNs is split into milliseconds and nanoseconds; for example, 12_345_678 ns
            // becomes 12 ms plus 345_678 ns. An interrupt from stopContinuous restores the flag
            // and ends the loop. When the loop falls more than two periods (about 33 ms) behind,
            // the deadline resets to now instead of running frames back to back.
            if(sleepNs>0){ try{ Thread.sleep(sleepNs/1_000_000,(int)(sleepNs%1_000_000)); }catch(InterruptedException ex){ Thread.currentThread().interrupt(); break; }}
            else if(sleepNs<-2*FRAME_NS) nextFrame=System.nanoTime();
        }
        // Clears the field only if this thread still owns it, so a newer thread's registration
        // survives.
        if(emulationThread==Thread.currentThread())emulationThread=null;
    }

    /**
     * Pulls up to 2048 interleaved samples at a time, applies the startup fade and writes them to
     * the track, sleeping 2 ms whenever none are ready.
     */
    private void audioPumpLoop(SnesConsole local){
        try{android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);}catch(Exception ignored){}
        short[]pcm=new short[2048]; Thread self=Thread.currentThread();
        while(emulationRunning&&console==local&&audioPumpThread==self&&!self.isInterrupted()){
            int count=local.renderAudioPcm(pcm,pcm.length);
            // An interrupt during the idle sleep restores the flag and ends the pump.
            if(count<=0){ try{Thread.sleep(2);}catch(InterruptedException ignored){self.interrupt();break;} continue; }
            applyStartupFade(pcm,count);
            AudioTrack track=audioTrack;
            // If the track is not playing, the samples already pulled are dropped.
            if(track!=null&&track.getPlayState()==AudioTrack.PLAYSTATE_PLAYING){
                int offset=0;
                try{
                    // Writes can be partial, so the loop resumes at the returned offset. A zero or
                    // negative result, or a lost ownership check, stops writing this block.
                    while(offset<count&&emulationRunning&&console==local&&audioPumpThread==self){
                        int written=track.write(pcm,offset,count-offset);
                        if(written<=0)break;
                        offset+=written;
                    }
                }catch(Exception ignored){audioState="Output error";break;}
            }
        }
        // Releases ownership only if no newer pump has taken over.
        if(audioPumpThread==self)audioPumpThread=null;
    }
    /**
     * Clears the thread fields before interrupting, so both loops fail their ownership checks. The
     * threads are not joined. clearAudioPcm under emuLock waits for any frame still in progress to
     * release the lock, and the runtime line updates only if a run was actually stopped.
     */
    private void stopContinuous(){ boolean had=emulationRunning; emulationRunning=false; Thread t=emulationThread; emulationThread=null; if(t!=null)t.interrupt(); Thread at=audioPumpThread; audioPumpThread=null; if(at!=null)at.interrupt(); pauseAudioOutput(); syncRunButtons(); SnesConsole local=console; if(local!=null)synchronized(emuLock){local.clearAudioPcm();} if(had&&local!=null)updateRuntime(false,-1,local.getTotalFrames()); }
    private void updateRuntime(boolean running,double fps,long frames){
        if(runtimeStatus==null)return;
        // A negative fps shows a dash; otherwise Locale.US gives one decimal with a point, for
        // example 59.94 becomes "59.9".
        String fpsText=fps<0?"—":String.format(Locale.US,"%.1f",fps);
        String audioText=audioMuted?"muted":(audioState+" "+Math.round(userVolume*100)+"%");
        runtimeStatus.setText("Running: "+(running?"yes":"no")+"   FPS: "+fpsText+" (rendering every 2nd frame)   Frames: "+frames+"\nAudio: "+audioText);
    }
    /**
     * Reuses an initialized track. Otherwise the buffer is twice the minimum but at least 19200
     * bytes: a minimum of 7680 gives 19200, and 12288 gives 24576. A negative error result from
     * getMinBufferSize counts as 0. A track that fails to initialize is released and reported as
     * unavailable, and a new track must be primed on its next start.
     */
    private boolean ensureAudioTrack(){ AudioTrack existing=audioTrack; if(existing!=null&&existing.getState()==AudioTrack.STATE_INITIALIZED){applyAudioVolume(); return true;} try{int min=AudioTrack.getMinBufferSize(SnesConsole.AUDIO_SAMPLE_RATE,AudioFormat.CHANNEL_OUT_STEREO,AudioFormat.ENCODING_PCM_16BIT); if(min<0)min=0; int buffer=Math.max(min*2,19200); AudioTrack track=new AudioTrack(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build(),new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(SnesConsole.AUDIO_SAMPLE_RATE).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build(),buffer,AudioTrack.MODE_STREAM,AudioManager.AUDIO_SESSION_ID_GENERATE); if(track.getState()!=AudioTrack.STATE_INITIALIZED){track.release(); audioState="unavailable"; return false;} audioTrack=track; audioNeedsPrime=true; audioState="ready"; applyAudioVolume(); return true;}catch(Exception e){audioState="unavailable"; return false;} }
    /**
     * Mute sends 0 to the track without touching userVolume.
     */
    private void applyAudioVolume(){ AudioTrack track=audioTrack; if(track==null)return; try{track.setVolume(audioMuted?0f:userVolume);}catch(Exception ignored){} }
    /**
     * Flushing after pause drops queued samples, so a later start does not replay stale sound.
     */
    private void pauseAudioOutput(){ AudioTrack track=audioTrack; if(track==null)return; try{ if(track.getPlayState()==AudioTrack.PLAYSTATE_PLAYING)track.pause(); track.flush(); audioState="paused"; }catch(Exception ignored){} }
    /**
     * Clears the field first so later readers get null instead of a released track. Each step has
     * its own try, so one failure does not skip release.
     */
    private void releaseAudioOutput(){ AudioTrack track=audioTrack; audioTrack=null; if(track==null)return; try{track.pause();}catch(Exception ignored){} try{track.flush();}catch(Exception ignored){} try{track.release();}catch(Exception ignored){} audioState="off"; audioNeedsPrime=true; }
    /**
     * Gain rises linearly per stereo pair as (index + 1) / AUDIO_FADE_FRAMES; the first pair is
     * scaled by 1/1120 and pair index 559 by 0.5. The counters live in fields, so the ramp
     * continues across buffers. A trailing odd sample is left untouched.
     */
    private void applyStartupFade(short[]pcm,int validSamples){ if(pcm==null||validSamples<2||audioFadeFramesRemaining<=0)return; int pairs=Math.min(validSamples,pcm.length)/2; for(int p=0;p<pairs&&audioFadeFramesRemaining>0;p++){ float gain=Math.min(1f,(audioFadeFrameIndex+1f)/AUDIO_FADE_FRAMES); int i=p*2; pcm[i]=(short)Math.round(pcm[i]*gain); pcm[i+1]=(short)Math.round(pcm[i+1]*gain); audioFadeFrameIndex++; audioFadeFramesRemaining--; } }
    /**
     * Runs one frame on a background thread so the UI stays responsive. Queued PCM is cleared
     * because step mode has no audio output.
     */
    private void runFrame(){ stopContinuous(); SnesConsole local=console; if(local==null)return; status.setText("Emulating until the next frame ..."); new Thread(()->{SnesConsole.RunResult r;int[] pixels; synchronized(emuLock){r=local.runFrame(1000000); pixels=local.copyFrame(); local.clearAudioPcm();} runOnUiThread(()->{presentFrame(pixels); status.setText(file+"\n\n"+local.cartridgeInfo()+"\n\n"+r.text()); updateRuntime(false,0,local.getTotalFrames());});}).start(); }
    /**
     * Same pattern as runFrame, with runApproxSecond as the step.
     */
    private void runSecond(){ stopContinuous(); SnesConsole local=console; if(local==null)return; status.setText("Emulating approximately 1 SNES second ..."); new Thread(()->{SnesConsole.RunResult r;int[] pixels; synchronized(emuLock){r=local.runApproxSecond(); pixels=local.copyFrame(); local.clearAudioPcm();} runOnUiThread(()->{presentFrame(pixels); status.setText(file+"\n\n"+local.cartridgeInfo()+"\n\n"+r.text()); updateRuntime(false,0,local.getTotalFrames());});}).start(); }
    /**
     * Same pattern again, with runTestBudget and a fixed budget.
     */
    private void runTestRom(){ stopContinuous(); SnesConsole local=console; if(local==null)return; status.setText("Test ROM running (budget: approx. 5 emulated seconds) ..."); new Thread(()->{SnesConsole.RunResult r;int[] pixels; synchronized(emuLock){r=local.runTestBudget(20971520L); pixels=local.copyFrame(); local.clearAudioPcm();} runOnUiThread(()->{presentFrame(pixels); status.setText(file+"\n\n"+local.cartridgeInfo()+"\n\n"+r.text()); updateRuntime(false,0,local.getTotalFrames());});}).start(); }
    /**
     * Each source class must match in full as a bitmask; any one of gamepad, joystick or D-pad
     * qualifies.
     */
    private boolean gamepadSource(int s){ return (s&InputDevice.SOURCE_GAMEPAD)==InputDevice.SOURCE_GAMEPAD||(s&InputDevice.SOURCE_JOYSTICK)==InputDevice.SOURCE_JOYSTICK||(s&InputDevice.SOURCE_DPAD)==InputDevice.SOURCE_DPAD; }
    /**
     * L1 and L2 both map to L, and R1 and R2 both map to R. Unmapped keys return -1.
     */
    private int mapGamepadKey(int k){ switch(k){case KeyEvent.KEYCODE_DPAD_RIGHT:return SnesInput.BTN_RIGHT; case KeyEvent.KEYCODE_DPAD_LEFT:return SnesInput.BTN_LEFT; case KeyEvent.KEYCODE_DPAD_UP:return SnesInput.BTN_UP; case KeyEvent.KEYCODE_DPAD_DOWN:return SnesInput.BTN_DOWN; case KeyEvent.KEYCODE_BUTTON_A:return SnesInput.BTN_A; case KeyEvent.KEYCODE_BUTTON_B:return SnesInput.BTN_B; case KeyEvent.KEYCODE_BUTTON_X:return SnesInput.BTN_X; case KeyEvent.KEYCODE_BUTTON_Y:return SnesInput.BTN_Y; case KeyEvent.KEYCODE_BUTTON_L1:case KeyEvent.KEYCODE_BUTTON_L2:return SnesInput.BTN_L; case KeyEvent.KEYCODE_BUTTON_R1:case KeyEvent.KEYCODE_BUTTON_R2:return SnesInput.BTN_R; case KeyEvent.KEYCODE_BUTTON_START:return SnesInput.BTN_START; case KeyEvent.KEYCODE_BUTTON_SELECT:return SnesInput.BTN_SELECT; default:return -1; } }
    private String buttonName(int b){ switch(b){case SnesInput.BTN_RIGHT:return "PAD RIGHT"; case SnesInput.BTN_LEFT:return "PAD LEFT"; case SnesInput.BTN_UP:return "PAD UP"; case SnesInput.BTN_DOWN:return "PAD DOWN"; case SnesInput.BTN_A:return "PAD A"; case SnesInput.BTN_B:return "PAD B"; case SnesInput.BTN_SELECT:return "PAD SELECT"; case SnesInput.BTN_START:return "PAD START"; case SnesInput.BTN_X:return "PAD X"; case SnesInput.BTN_Y:return "PAD Y"; case SnesInput.BTN_L:return "PAD L"; case SnesInput.BTN_R:return "PAD R"; default:return "PAD"; } }
    /**
     * Mapped keys from gamepad sources are consumed for every action. Repeats are ignored, so a
     * held button is not sent again. All other keys go to the default dispatch.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent e){ int b=mapGamepadKey(e.getKeyCode()); if(b>=0&&gamepadSource(e.getSource())){ if(e.getAction()==KeyEvent.ACTION_DOWN){ if(e.getRepeatCount()==0)setSourceInput(gamepadDown,b,true,buttonName(b)); } else if(e.getAction()==KeyEvent.ACTION_UP)setSourceInput(gamepadDown,b,false,buttonName(b)); return true; } return super.dispatchKeyEvent(e); }
    /**
     * A hat axis beyond ±0.5 takes priority over the analog stick. Each direction change sets both
     * opposing buttons, so moving from left to right releases LEFT as RIGHT is pressed.
     */
    @Override public boolean onGenericMotionEvent(MotionEvent e){ if(e.getAction()!=MotionEvent.ACTION_MOVE||!gamepadSource(e.getSource()))return super.onGenericMotionEvent(e); float hx=e.getAxisValue(MotionEvent.AXIS_HAT_X),hy=e.getAxisValue(MotionEvent.AXIS_HAT_Y); int x=Math.abs(hx)>.5f?(hx<0?-1:1):hysteresisDirection(e.getAxisValue(MotionEvent.AXIS_X),stickXState); int y=Math.abs(hy)>.5f?(hy<0?-1:1):hysteresisDirection(e.getAxisValue(MotionEvent.AXIS_Y),stickYState); if(x!=stickXState){ stickXState=x; setSourceInput(gamepadDown,SnesInput.BTN_LEFT,x<0,"STICK LEFT"); setSourceInput(gamepadDown,SnesInput.BTN_RIGHT,x>0,"STICK RIGHT"); } if(y!=stickYState){ stickYState=y; setSourceInput(gamepadDown,SnesInput.BTN_UP,y<0,"STICK UP"); setSourceInput(gamepadDown,SnesInput.BTN_DOWN,y>0,"STICK DOWN"); } return true; }
    /**
     * From neutral the stick must reach ±0.55 to press. Once pressed, it stays until it comes back
     * inside ±0.3, or jumps past 0.55 the other way. For example, with current -1, v = -0.4 stays
     * -1, v = -0.2 gives 0 and v = 0.6 gives 1.
     */
    private int hysteresisDirection(float v,int current){ if(current<0)return v>-.3f?(v>.55f?1:0):-1; if(current>0)return v<.3f?(v<-.55f?-1:0):1; if(v<=-.55f)return -1; if(v>=.55f)return 1; return 0; }
    /**
     * Shows the name of the first non-virtual device whose sources match a gamepad class.
     */
    private void refreshGamepadStatus(){ if(gamepadStatus==null)return; String name=null; for(int id:InputDevice.getDeviceIds()){InputDevice d=InputDevice.getDevice(id); if(d!=null&&gamepadSource(d.getSources())&&!d.isVirtual()){name=d.getName();break;}} gamepadStatus.setText(name==null?"Gamepad: not connected":"Gamepad: "+name+" connected"); }
    /**
     * Removing any device releases every gamepad button, so a disconnected pad cannot leave
     * buttons held.
     */
    @Override public void onInputDeviceAdded(int id){refreshGamepadStatus();} @Override public void onInputDeviceRemoved(int id){releaseGamepadInputs(); refreshGamepadStatus();} @Override public void onInputDeviceChanged(int id){refreshGamepadStatus();}
    /**
     * Goes through setSourceInput, so buttons still held by touch stay down.
     */
    private void releaseGamepadInputs(){ stickXState=0; stickYState=0; for(int b=0;b<gamepadDown.length;b++)setSourceInput(gamepadDown,b,false,"PAD"); }
    /**
     * Back first leaves fullscreen and only then falls through to the default behaviour.
     */
    @Override public void onBackPressed(){ if(fullscreenMode){setFullscreenMode(false); return;} super.onBackPressed(); }
    /**
     * Reapplies the fullscreen layout and hidden bars after resuming; otherwise it refreshes the
     * insets padding.
     */
    @Override protected void onResume(){ super.onResume(); refreshGamepadStatus(); if(fullscreenMode){ if(fullscreenOverlay!=null)fullscreenOverlay.setVisibility(View.VISIBLE); if(mainScroll!=null)mainScroll.setVisibility(View.GONE); applyFullscreenSystemUi(); } else { ViewCompat.requestApplyInsets(mainScroll); } }
    @Override public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the hidden-bar state 120 ms after focus returns while fullscreen.
        if(hasFocus&&fullscreenMode) getWindow().getDecorView().postDelayed(this::applyFullscreenSystemUi,120);
    }
    @Override public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        // Posting runs the reapply after the current configuration pass has finished.
        if(fullscreenMode){ if(fullscreenOverlay!=null)fullscreenOverlay.post(this::applyFullscreenSystemUi); } else ViewCompat.requestApplyInsets(mainScroll);
    }
    /**
     * Releases inputs so buttons held while leaving the app do not stay pressed.
     */
    @Override protected void onPause(){ releaseAllInputs(); super.onPause(); }
    /**
     * A configuration change such as rotation keeps emulation running; any other stop pauses it.
     */
    @Override protected void onStop(){ super.onStop(); if(!isChangingConfigurations())stopContinuous(); }
    /**
     * Stops both threads before releasing the audio track they write to, then shuts down cover
     * lookup and unregisters the device listener.
     */
    @Override protected void onDestroy(){ stopContinuous(); releaseAudioOutput(); if(coverArtManager!=null)coverArtManager.shutdown(); if(inputManager!=null)inputManager.unregisterInputDeviceListener(this); super.onDestroy(); }
    /**
     * Reads the whole stream into memory in 8 KiB chunks. A null stream throws, and load reports
     * that as an error.
     */
    private byte[] read(Uri u) throws Exception { try(InputStream in=getContentResolver().openInputStream(u); ByteArrayOutputStream out=new ByteArrayOutputStream()){ if(in==null)throw new IllegalStateException("File could not be opened"); byte[]buffer=new byte[8192]; int n; while((n=in.read(buffer))!=-1)out.write(buffer,0,n); return out.toByteArray(); }}
    /**
     * Uses the provider's display name when the query returns one; otherwise it returns "ROM".
     * Query failures are ignored.
     */
    private String name(Uri u){ String r="ROM"; try(Cursor c=getContentResolver().query(u,null,null,null,null)){ if(c!=null&&c.moveToFirst()){int i=c.getColumnIndex(OpenableColumns.DISPLAY_NAME); if(i>=0)r=c.getString(i);} }catch(Exception ignored){} return r; }
}
