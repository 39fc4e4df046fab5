/*
 * Owns every part of touch control and builds them in dependency order. The screen mapper comes
 * first, since the cursor, pointer and profile load use it. Then comes the injector, which
 * ControlLayout reads. After adding the window, it starts the native touchscreen, mouse and HID
 * readers, registers itself with the service, and only then starts the worker. Edit-mode changes,
 * profile reloads and stop all lift held touches through the injector before the new state takes
 * over.
 */
package com.jaltaro.joy2touchgold;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import com.jaltaro.usbjoygold.USBJoyService;

/**
 * Touch control: a window over other apps showing the touch layout, the touch-mouse cursor and
 * the IR pointer, and the NativeFunctions injector that turns mapped input into touches. Created
 * by USBJoyService, which reaches it as touchControl; the layout comes from the stored
 * TouchProfile.
 */
public class TouchOverlay {

    /** While set, the IME skips every event batch. */
    public boolean paused;
    public Context context;
    public NativeFunctions injector;
    public ScreenMapper screenMapper;
    public MouseCursor mouseCursor;
    public Pointer pointer;
    public Editor editor;
    public ControlLayout controlLayout;

    final USBJoyService service;
    private final WindowManager windowManager;
    final OverlayView view;
    /**
     * Starts true because the view is added visible.
     */
    private boolean visible = true;

    public TouchOverlay(USBJoyService service) {
        this.service = service;
        context = service;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        screenMapper = new ScreenMapper(context);
        mouseCursor = new MouseCursor(this);
        pointer = new Pointer(this);
        editor = new Editor(TouchProfile.load(context, screenMapper));
        // Must come before ControlLayout, whose constructor builds a MouseScheme from
        // overlay.injector.
        injector = new NativeFunctions(service);
        controlLayout = new ControlLayout(this, editor.profile);

        // Created and added only after every field onDraw reads has been set.
        view = new OverlayView(context, this);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                // Touches pass through to the app below, the injected ones included.
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        // Without the permission to draw over other apps the window is refused; touches still
        // go out.
        try {
            windowManager.addView(view, params);
        } catch (Exception e) { }

        injector.NativeInitVirtualTouchscreenDriver(screenMapper.naturalHeight, screenMapper.naturalWidth);
        injector.NativeInitVirtualMouse();
        // The native side reads the phone's HID joysticks and reports them through dispatchEvent.
        injector.NativeActivateHIDJoysticks(service);
        // startWorker reaches the overlay through the service, so the service holds it already.
        service.touchControl = this;
        injector.startWorker();
    }

    /** F1: shows or hides the overlay; touches go out either way. */
    public void toggleVisibility() {
        visible = !visible;
        // GONE hides the view only; the injector keeps sending touches.
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Hotkey 232. Held touches are lifted on the way in and out, since previews send nothing and
     * would leave them down.
     */
    public void toggleEditMode() {
        editor.editing = !editor.editing;
        controlLayout.previewMode = editor.editing;
        injector.resetState();
        service.showMessage(editor.editing ? "EDIT-Mode ON!" : "EDIT-Mode OFF!", 0, 1);
        redraw();
    }

    /** Redraws the overlay; callable from any thread. */
    void redraw() {
        if (view != null) view.postInvalidate();
    }

    /** Loads the stored TouchProfile as the layout, as the constructor does; on the main thread. */
    public void reloadProfile() {
        editor.profile = TouchProfile.load(context, screenMapper);
        // A new layout also gets a new MouseScheme and starts with preview off, so the edit flag
        // is copied in.
        controlLayout = new ControlLayout(this, editor.profile);
        controlLayout.previewMode = editor.editing;
        redraw();
    }

    /** Lifts every touch, stops the worker and removes the window. */
    public void stop() {
        // Touches are lifted under the injector's lock before the native side stops, so none is
        // left down.
        synchronized (injector) {
            injector.releaseAllTouches();
            if (injector.touchDown) injector.disableTouchscreen();
        }
        injector.stopNative();
        try {
            windowManager.removeView(view);
        } catch (Exception e) { }
    }
}
