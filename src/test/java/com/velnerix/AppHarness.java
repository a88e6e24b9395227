package com.velnerix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.velnerix.base.UserCenter;
import com.velnerix.huangfeng.R;
import com.velnerix.bean.BaseResponse;
import com.velnerix.bean.UserInfoResponse;
import com.velnerix.manager.HttpManager;
import com.velnerix.network.OkHttp;
import com.velnerix.network.OkParams;
import com.velnerix.network.OnRequestListener;
import com.velnerix.ui.HomeAty;
import com.velnerix.ui.SplashScreenAty;
import com.velnerix.ui.guide.GuideActivity;
import com.velnerix.util.PermissionUtils;
import com.velnerix.widget.circularfloatingactionmenu.SubActionButton;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.StubServer;

/**
 * Drives the app as a user and the system would: the backend stand-in on 127.0.0.1, the launcher
 * activity, the screens it starts, and the main looper while background work answers.
 */
public final class AppHarness {
    private static StubServer sServer;
    private static final List<ActivityController<?>> sOpened = new ArrayList<>();

    private AppHarness() {
    }

    /** The backend stand-in (started once per test JVM), with the app's bootstrap URL pointed at it. */
    public static StubServer server() {
        if (sServer == null) {
            sServer = StubServer.start();
        }
        HttpManager.sEntryPointUrl = sServer.entryPointUrl();
        return sServer;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the launcher activity with storage granted and follows it to the screen it opens. */
    public static Activity launch() {
        server();
        shadowOf(app()).grantPermissions(PermissionUtils.PERMISSION_STORAGE);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), SplashScreenAty.class.getName());
        sOpened.add(Robolectric.buildActivity(SplashScreenAty.class, intent).setup());
        idleFor(2500);
        return follow();
    }

    /** Launches the app and goes on past the first-run guide to the home screen. */
    public static HomeAty launchHome() {
        Activity first = launch();
        if (first instanceof GuideActivity) {
            first.findViewById(R.id.btn_start).performClick();
            first = follow();
        }
        settle(); // the saved login refreshed and the home feed in, before the test logs in or out
        return (HomeAty) first;
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the clock on by ms, running what falls due. */
    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles the main looper until the condition holds, letting background threads answer (10 s at most). */
    public static boolean waitFor(Callable<Boolean> condition) {
        return waitFor(condition, 10_000);
    }

    /** Idles the main looper until the condition holds or the time (ms) is up. */
    public static boolean waitFor(Callable<Boolean> condition, long timeoutMs) {
        long end = System.nanoTime() + timeoutMs * 1_000_000L;
        try {
            while (System.nanoTime() < end) {
                idle();
                if (Boolean.TRUE.equals(condition.call())) {
                    return true;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return false;
    }

    /** The next activity the app starts, waiting for it. */
    public static Intent nextStarted() {
        final Intent[] next = new Intent[1];
        if (!waitFor(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null)) {
            throw new AssertionError("no activity was started");
        }
        return next[0];
    }

    /** Creates, starts and resumes the activity an intent names, as the system does. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
            sOpened.add(controller);
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The screen over this one closed: it is paused and resumed, as the system does. */
    public static void backTo(Activity a) {
        for (ActivityController<?> c : sOpened) {
            if (c.get() == a) {
                c.pause().resume();
            }
        }
        idle();
    }

    /** Creates and starts the service of this class that the app asked for, as the system does. */
    public static <T extends android.app.Service> T startService(Class<T> cls) {
        final Intent[] next = new Intent[1];
        if (!waitFor(() -> (next[0] = shadowOf(app()).getNextStartedService()) != null
                && cls.getName().equals(next[0].getComponent().getClassName()))) {
            throw new AssertionError("the app started no " + cls.getSimpleName());
        }
        return Robolectric.buildService(cls, next[0]).create().startCommand(0, 1).get();
    }

    /** Connects later bindService calls for this service's class to its own binder, as the system does. */
    public static void serveBinds(android.app.Service service) {
        Intent intent = new Intent(app(), service.getClass());
        shadowOf(app()).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
    }

    /**
     * Destroys the activities a test opened (call it @After): the sandbox keeps static state such as
     * the EventBus between tests, where a screen left alive would still take the next test's events.
     */
    public static void closeAll() {
        settle(); // answers still on their way go to the screens that asked, not to the next test's
        for (ActivityController<?> c : sOpened) {
            try {
                c.pause().stop().destroy();
            } catch (Throwable ignored) {
                // already finished or destroyed
            }
        }
        sOpened.clear();
    }

    /** Waits until the app's HTTP calls, and those their answers start, are answered and handed to the screens. */
    public static void settle() {
        for (int i = 0; i < 5 && waitFor(() -> httpCalls() == 0); i++) {
            idle();
            if (httpCalls() == 0) {
                return;
            }
        }
    }

    /** The app's HTTP calls (com.velnerix.network.OkHttp) not yet answered. */
    private static int httpCalls() {
        try {
            java.lang.reflect.Field client = OkHttp.class.getDeclaredField("mOkHttpClient");
            client.setAccessible(true);
            Dispatcher d = ((OkHttpClient) client.get(OkHttp.getInstance())).dispatcher();
            return d.runningCallsCount() + d.queuedCallsCount();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The first view of this class in the tree under v (v itself included), or null. */
    public static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) {
            return cls.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), cls);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /** The home screen's go-live button, then its choice: 0 goes live, 1 creates a forecast. */
    public static <T extends Activity> T goLive(HomeAty home, int choice) {
        home.findViewById(R.id.tv_tab_live).performClick();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, choice, choice);
        return follow();
    }

    /** Opens the next activity the app starts. */
    public static <T extends Activity> T follow() {
        return open(nextStarted());
    }

    /** Logs a user in the way LoginFragment does: an SMS code from the stand-in, /users/login, UserCenter.Login. */
    public static void loginAs(String phone) {
        OkParams sms = new OkParams();
        sms.put("phone", phone);
        request("post", "/users/sms_code", sms, UserInfoResponse.class);
        OkParams params = new OkParams();
        params.put("phone", phone);
        params.put("code", server().lastSmsCode(phone));
        UserInfoResponse res = request("post", "/users/login", params, UserInfoResponse.class);
        res.data.user.ut = res.data.ut;
        UserCenter.Login(app(), res.data.user);
    }

    /** Calls the backend through the app's HttpManager and waits for its answer; a failed call fails the test. */
    public static <T extends BaseResponse> T request(String method, String path, OkParams params, Class<T> cls) {
        final List<T> res = new ArrayList<>();
        HttpManager.loadData(method, path, params, new OnRequestListener<T>() {
            public void loadDataSuccess(T r) {
                res.add(r);
            }

            public void loadDataError(Throwable t) {
                throw new AssertionError(t);
            }
        }, cls);
        if (!waitFor(() -> !res.isEmpty() && res.get(0) != null)) {
            throw new AssertionError("no answer to " + path);
        }
        return res.get(0);
    }

    /** The text of the latest toast, also of one shown with the app's own toast view (UiUtils). */
    public static String toastText() {
        android.widget.Toast t = org.robolectric.shadows.ShadowToast.getLatestToast();
        View v = t == null || t.getView() == null ? null : t.getView().findViewById(R.id.toast);
        return v instanceof android.widget.TextView ? ((android.widget.TextView) v).getText().toString()
                : org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    /** What the system's screen-capture consent screen hands back: the projection token as a binder. */
    public static Intent screenCaptureGrant() throws Exception {
        Class<?> type = Class.forName("android.media.projection.IMediaProjection");
        android.os.Binder token = new android.os.Binder() {
            final Object projection = java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                    (p, m, a) -> m.getName().equals("asBinder") ? this : m.getReturnType() == boolean.class ? false
                            : m.getReturnType() == int.class ? 0 : null);

            @Override
            public android.os.IInterface queryLocalInterface(String descriptor) {
                return (android.os.IInterface) projection;
            }
        };
        android.os.Bundle extras = new android.os.Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }

    /** The overlay window (WindowManager view) of this class that is on screen; the test fails without one. */
    public static <T extends View> T overlay(Class<T> cls) {
        return overlay(cls, true);
    }

    /** The overlay window (WindowManager view) of this class that is on screen; null when not required and none is. */
    public static <T extends View> T overlay(Class<T> cls, boolean required) {
        idle();
        Object wm = app().getSystemService(android.content.Context.WINDOW_SERVICE);
        for (View v : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews()) {
            if (cls.isInstance(v) && v.isAttachedToWindow()) {
                return cls.cast(v);
            }
        }
        if (required) {
            throw new AssertionError("no " + cls.getSimpleName() + " on screen");
        }
        return null;
    }

    /** The live menu's item (a SubActionButton) whose first child is an image made from this drawable. */
    public static View menuItem(int icon) {
        Object wm = app().getSystemService(android.content.Context.WINDOW_SERVICE);
        for (View v : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews()) {
            View c = v instanceof SubActionButton ? ((SubActionButton) v).getChildAt(0) : null;
            if (c instanceof android.widget.ImageView && ((android.widget.ImageView) c).getDrawable() != null
                    && shadowOf(((android.widget.ImageView) c).getDrawable()).getCreatedFromResId() == icon) {
                return v;
            }
        }
        throw new AssertionError("no menu item with icon " + icon);
    }

    /** Saves a picture of the activity's window (needs @GraphicsMode(NATIVE) for real pixels). */
    public static void snapshot(Activity activity, String pngPath) {
        View root = activity.getWindow().getDecorView();
        int w = root.getWidth() > 0 ? root.getWidth() : 480;
        int h = root.getHeight() > 0 ? root.getHeight() : 800;
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, w, h);
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(pngPath)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
