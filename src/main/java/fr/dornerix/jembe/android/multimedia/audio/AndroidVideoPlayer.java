/*
 * Shows video through the audio player's flow by placing a full-screen SurfaceView over the
 * activity with a MediaController. Its prepare only stores the source and callback, registers a
 * back-key listener that stops playback, and adds the surface on the handler's thread. The
 * parent's real prepare runs from surfaceCreated, once the display exists, and updatePlayer then
 * binds the player to the surface. After preparation the stored callback runs, and the controller
 * is wired to currentPlayer and shown, and shown again on each touch. mediaEnded and
 * surfaceDestroyed tear down the surface and the back-key listener, and stop also releases the
 * player.
 */
package fr.dornerix.jembe.android.multimedia.audio;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import fr.dornerix.jembe.android.JembeActivity;
import fr.dornerix.jembe.android.KeyListener;

public class AndroidVideoPlayer extends  AndroidAudioPlayer implements SurfaceHolder.Callback {
    SurfaceView surfaceView;
    /**
     * Hides the parent's currentSrc. This field holds the requested, unresolved source until
     * surfaceCreated, while the parent's methods read and set their own field.
     */
    String currentSrc;
    /**
     * The callback from load, play or pause. It runs after the parent's preparation completes,
     * before the controller is wired.
     */
    Runnable onPrepared;
    MediaController controller;
    KeyListener backKeyListener;
    /**
     * All view work is posted to this handler: adding the surface and showing the controller.
     */
    Handler handler;

    public AndroidVideoPlayer(Handler handler, Activity activity) {
        super(activity);
        this.handler = handler;
    }

    /**
     * Later views and key listeners use the new handler and activity. The call listener and
     * settings observer stay registered with the constructor's activity.
     */
    public void updateHandler(Handler handler, Activity activity) {
        Log.i("Jembe", "update handler");
        this.handler = handler;
        this.activity = activity;
    }

    /**
     * Only records the request. The parent's prepare runs from surfaceCreated. Each call replaces
     * backKeyListener on the activity, so mediaEnded removes the one registered.
     */
    @Override
    synchronized protected void prepare(String src, Runnable onPrepared) {
        this.currentSrc = src;
        this.onPrepared = onPrepared;

        ((JembeActivity)activity).removeKeyListener(KeyEvent.KEYCODE_BACK, backKeyListener);
        backKeyListener = new KeyListener() {
            @Override
            public boolean exec(int keyCode, int repeatCount) {
                // stop leads to mediaEnded, which hides the surface and removes this listener
                // again.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    stop();
                    return false;
                }
                return true;
            }

            @Override
            public int getPriority() {
                return 1000;
            }
        };

        // A new surface is built when none exists or it is disabled. The view work is posted, and
        // surfaceCreated arrives later from the holder callback. An enabled surface is reused, and
        // surfaceCreated is called directly.
        if(surfaceView == null || !surfaceView.isEnabled()) {
            Log.d("Jembe", "create new surface view");
            this.surfaceView = new SurfaceView(activity.getApplicationContext());
            ((JembeActivity)activity).addKeyListener(KeyEvent.KEYCODE_BACK, backKeyListener);
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d("Jembe", "Add surfaceView to activity");
                    activity.addContentView(AndroidVideoPlayer.this.surfaceView, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                    SurfaceHolder holder = AndroidVideoPlayer.this.surfaceView.getHolder();
                    holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                    holder.addCallback(AndroidVideoPlayer.this);
                    holder.setSizeFromLayout();
                    AndroidVideoPlayer.this.surfaceView.bringToFront();
                }
            });
        } else {
            Log.d("Jembe", "surfaceView already exists.");
            ((JembeActivity)activity).addKeyListener(KeyEvent.KEYCODE_BACK, backKeyListener);
            surfaceCreated(surfaceView.getHolder());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("Jembe", "surface created");
        // Hands the stored source to the parent's prepare. Because of the parent's isPreparing
        // check, a second surfaceCreated during preparation is ignored.
        super.prepare(currentSrc, new Runnable() {
            @Override
            public void run() {
                // For play, the player is already started before the controller attaches.
                onPrepared.run();

                // The controller was created in updatePlayer during the parent's prepare, so it
                // exists by the time this runs.
                controller.setAnchorView(surfaceView);
                controller.setMediaPlayer(new MediaController.MediaPlayerControl() {
                    @Override
                    public void start() {
                        // start, seekTo and pause do nothing once stop() has released the player.
                        if (currentPlayer != null) {
                            currentPlayer.start();
                        }
                    }

                    @Override
                    public void seekTo(int pos) {
                        if (currentPlayer != null) {
                            currentPlayer.seekTo(pos);
                        }
                    }

                    @Override
                    public void pause() {
                        if (currentPlayer != null) {
                            currentPlayer.pause();
                        }
                    }

                    @Override
                    public boolean isPlaying() {
                        return currentPlayer != null && currentPlayer.isPlaying();
                    }

                    @Override
                    public int getDuration() {
                        return currentPlayer != null ? currentPlayer.getDuration() : 0;
                    }

                    @Override
                    public int getCurrentPosition() {
                        return currentPlayer != null ? currentPlayer.getCurrentPosition() : 0;
                    }

                    @Override
                    public int getBufferPercentage() {
                        return 0;
                    }

                    @Override
                    public boolean canSeekForward() {
                        return true;
                    }

                    @Override
                    public boolean canSeekBackward() {
                        return true;
                    }

                    @Override
                    public boolean canPause() {
                        return true;
                    }

                    @Override
                    public int getAudioSessionId() {
                        return currentPlayer != null ? currentPlayer.getAudioSessionId() : 0;
                    }
                });

                // Each touch posts a request to show the controller and consumes the touch.
                surfaceView.setOnTouchListener( new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                controller.setEnabled(true);
                                controller.show();
                            }
                        });
                        return true;
                    }
                });

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        controller.setEnabled(true);
                        controller.show();
                    }
                });
            }
        });
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // nothing happen...
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("Jembe", "surface destroyed");
        // Destroying the surface stops and releases the player, so showing video again needs a new
        // surface and a new prepare.
        stop();
        this.surfaceView = null;
    }

    @Override
    protected void updatePlayer() {
        // Runs inside the parent's prepare before prepareAsync. It builds a fresh controller for
        // this player and sends video frames to the current surface.
        this.controller = new MediaController(activity);
        currentPlayer.setDisplay(surfaceView.getHolder());
    }

    @Override
    protected void mediaEnded() {
        // The surface is hidden and dropped, and the display detached, before the parent stores
        // position 0. A later prepare then builds a new surface.
        Log.d("Jembe", "mediaEnded");
        ((JembeActivity)activity).removeKeyListener(KeyEvent.KEYCODE_BACK, backKeyListener);
        if(surfaceView != null) {
            surfaceView.setVisibility(View.GONE);
            surfaceView = null;
        }
        if(currentPlayer != null) {
            currentPlayer.setDisplay(null);
        }
        super.mediaEnded();
    }

    @Override
    public void stop() {
        // The parent releases only a player still preparing. This override releases any remaining
        // player, so after stop currentPlayer is null and the next play prepares again.
        super.stop();
        if(currentPlayer != null) {
            MediaPlayer tmpPlayer = currentPlayer;
            currentPlayer = null;
            tmpPlayer.release();
        }
    }
}
