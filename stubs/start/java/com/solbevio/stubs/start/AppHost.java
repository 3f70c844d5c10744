package com.solbevio.stubs.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * The host that Android would be: under Robolectric it keeps the activity stack (starting the
 * activities that the app asks for, finishing them, handing results back), lets the main looper
 * run in step with real time while the app's threads work, reads the screen as a user sees it and
 * presses on it. It holds no logic of the app. Used by the start and by the tests.
 */
public class AppHost {
    private static final long STEP_MS = 25;

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Boolean> forResult = new ArrayList<>();
    private final PrintStream out;
    private final List<String> events = new ArrayList<>();
    private String lastPrinted = "";
    private int toasts;

    public AppHost(PrintStream out) {
        this.out = out;
    }

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the activity as the launcher would, and lets it settle. */
    public AppHost launch(Class<? extends Activity> launcher) {
        open(new Intent(app(), launcher), false);
        return this;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    // ---------------------------------------------------------------- time and the activity stack

    /** One step of real time: the main looper runs what is due, started and finished activities are handled. */
    public void step() {
        try {
            Thread.sleep(STEP_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        if (top() != null) {
            frame(top().getWindow().getDecorView());
        }
        Intent next;
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            Activity requester = top();
            boolean wantsResult = requester != null
                    && shadowOf(requester).getNextStartedActivityForResult() != null;
            open(next, wantsResult);
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                close(i);
            }
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            event("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** What drawing a frame does for scrolling and sliding views (the drawer), which Robolectric does not draw. */
    private void frame(View view) {
        view.computeScroll();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                frame(group.getChildAt(i));
            }
        }
    }

    private void open(Intent intent, boolean wantsResult) {
        Class<? extends Activity> cls = activityClass(intent);
        if (cls == null) {
            event("opens " + intent.getAction() + " " + intent.getData());
            return;
        }
        if (!stack.isEmpty()) {
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            below.pause();
            if ((below.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0) {
                below.get().finish();
            } else {
                below.stop();
            }
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        stack.add(controller);
        forResult.add(wantsResult);
        controller.setup();
    }

    private void close(int index) {
        ActivityController<? extends Activity> controller = stack.remove(index);
        boolean wantsResult = forResult.remove(index);
        boolean wasTop = index == stack.size();
        Activity finished = controller.get();
        if (wasTop) {
            controller.pause();
        }
        controller.stop().destroy();
        if (wasTop && !stack.isEmpty()) {
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            if (wantsResult) {
                ShadowActivity shadow = shadowOf(finished);
                shadowOf(below.get()).receiveResult(controller.getIntent(), shadow.getResultCode(),
                        shadow.getResultIntent());
            }
            below.restart().resume();
        }
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent) {
        if (intent.getComponent() == null) {
            return null;
        }
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private void event(String text) {
        events.add(text);
        out.println("   * " + text);
    }

    /** What happened besides the screen: opened links and toasts. */
    public List<String> events() {
        return events;
    }

    /**
     * Lets the app run until its screen has stayed the same for {@code quietMs} with no progress
     * dialog showing, or {@code maxMs} have passed; prints each screen that stayed for a while.
     */
    public String settle(long quietMs, long maxMs) {
        long start = System.currentTimeMillis();
        long stableSince = start;
        String last = null;
        while (System.currentTimeMillis() - start < maxMs) {
            step();
            String screen = screen();
            long now = System.currentTimeMillis();
            if (!screen.equals(last)) {
                last = screen;
                stableSince = now;
            } else if (now - stableSince >= 400) {
                print(screen);
                if (now - stableSince >= quietMs && !busy()) {
                    break;
                }
            }
        }
        print(last);
        return last;
    }

    public String settle() {
        return settle(2000, 180000);
    }

    /** Lets the app run until the screen shows {@code text}; fails after {@code maxMs}. */
    public String waitFor(String text, long maxMs) {
        long start = System.currentTimeMillis();
        String screen = screen();
        while (!screen.contains(text)) {
            if (System.currentTimeMillis() - start > maxMs) {
                print(screen);
                throw new AssertionError("the screen never showed \"" + text + "\"");
            }
            step();
            screen = screen();
        }
        print(screen);
        return screen;
    }

    private void print(String screen) {
        if (screen != null && !screen.equals(lastPrinted)) {
            lastPrinted = screen;
            out.println(screen);
        }
    }

    private boolean busy() {
        for (Dialog d : shownDialogs()) {
            if (d instanceof ProgressDialog) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- reading the screen

    private List<Dialog> shownDialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && !shown.contains(d)) {
                shown.add(d);
            }
        }
        return shown;
    }

    /** The activity, its title and its visible texts, then each dialog that shows. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        Activity top = top();
        if (top == null) {
            return "== (no activity) ==";
        }
        CharSequence title = top.getActionBar() != null ? top.getActionBar().getTitle() : top.getTitle();
        sb.append("== ").append(top.getClass().getSimpleName()).append(" | ").append(title).append(" ==\n");
        texts(top.getWindow().getDecorView(), sb, "  ");
        for (Dialog d : shownDialogs()) {
            sb.append("  -- dialog --\n");
            texts(d.getWindow().getDecorView(), sb, "  | ");
        }
        return sb.toString();
    }

    private void texts(View view, StringBuilder sb, String indent) {
        if (!view.isShown()) {
            return;
        }
        String line = describe(view);
        if (line != null) {
            sb.append(indent).append(line).append('\n');
        }
        if (view instanceof ViewGroup && !(view instanceof Spinner)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), sb, indent);
            }
        }
    }

    private String describe(View view) {
        if (view instanceof Spinner) {
            Object selected = ((Spinner) view).getSelectedItem();
            return "(" + selected + " v)";
        }
        if (!(view instanceof TextView)) {
            return null;
        }
        TextView tv = (TextView) view;
        String text = tv.getText().toString().trim();
        if (view instanceof EditText) {
            return "{" + tv.getHint() + ": "
                    + (tv.getTransformationMethod() instanceof PasswordTransformationMethod ? "*".repeat(text.length()) : text)
                    + "}";
        }
        if (view instanceof CompoundButton) {
            return "[" + (((Checkable) view).isChecked() ? "x" : " ") + "] " + text;
        }
        if (text.isEmpty()) {
            return null;
        }
        return view.isClickable() && !(view.getParent() instanceof AdapterView) ? "[" + text + "]" : text;
    }

    // ---------------------------------------------------------------- pressing on it

    /** Taps the view (dialog first, then the activity) whose text is {@code text}, or contains it. */
    public void tap(String text) {
        View view = findScrolling(text);
        if (view == null) {
            throw new AssertionError("nothing shows \"" + text + "\" to tap\n" + screen());
        }
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            ViewParent parent = v.getParent();
            if (parent instanceof AdapterView && !(parent instanceof Spinner)) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.isClickable() || v.hasOnClickListeners()) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("\"" + text + "\" cannot be tapped");
    }

    /** Presses the toggle (a checkable button) in the bar that shows {@code title}: the one nearest to the title. */
    public void toggle(String title) {
        View label = findScrolling(title);
        for (View v = label; v != null && v.getParent() instanceof ViewGroup; v = (View) v.getParent()) {
            View button = first((View) v.getParent(), b -> b instanceof CompoundButton && b.isClickable());
            if (button != null) {
                button.performClick();
                return;
            }
        }
        throw new AssertionError("no toggle beside \"" + title + "\"\n" + screen());
    }

    /** Like find; a row below the bottom of a list is reached as a user reaches it: by scrolling the list. */
    private View findScrolling(String text) {
        View view = find(text);
        while (view == null && scrollLists(top().getWindow().getDecorView())) {
            step();
            view = find(text);
        }
        return view;
    }

    /** Scrolls each list that shows and has rows further down by half its height; false when none moved. */
    private boolean scrollLists(View view) {
        if (!view.isShown()) {
            return false;
        }
        if (view instanceof AbsListView && ((AbsListView) view).canScrollList(1)) {
            ((AbsListView) view).scrollListBy(view.getHeight() / 2);
            return true;
        }
        boolean moved = false;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                moved |= scrollLists(group.getChildAt(i));
            }
        }
        return moved;
    }

    /** Types {@code value} into the field whose hint, or id name, is {@code field}. */
    public void type(String field, String value) {
        View edit = first(v -> v instanceof EditText && (field.equalsIgnoreCase(String.valueOf(((EditText) v).getHint()))
                || v.getId() > 0 && field.equalsIgnoreCase(v.getResources().getResourceEntryName(v.getId()))));
        if (edit == null) {
            throw new AssertionError("no field \"" + field + "\"\n" + screen());
        }
        ((EditText) edit).setText(value);
    }

    /** Picks {@code option} in the drop-down that offers it. */
    public void select(String option) {
        Spinner spinner = (Spinner) first(v -> v instanceof Spinner && indexOf((Spinner) v, option) >= 0);
        if (spinner == null) {
            throw new AssertionError("no drop-down offers \"" + option + "\"\n" + screen());
        }
        // The finger touches the drop-down before it picks: apps tell a user's choice by that touch.
        long now = SystemClock.uptimeMillis();
        spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        spinner.setSelection(indexOf(spinner, option));
    }

    private static int indexOf(Spinner spinner, String option) {
        for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
            if (option.equalsIgnoreCase(String.valueOf(spinner.getAdapter().getItem(i)).trim())) {
                return i;
            }
        }
        return -1;
    }

    /** Opens the side menu (the drawer). */
    public void drawer() {
        View drawer = first(v -> v instanceof DrawerLayout);
        if (drawer != null) {
            ((DrawerLayout) drawer).openDrawer(Gravity.START);
        }
    }

    /** Chooses the action-bar item whose title is {@code title}. */
    public void menu(String title) {
        Menu menu = shadowOf(top()).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && title.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                // As the window does: the activity, then its fragments, get the item.
                top().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                return;
            }
        }
        throw new AssertionError("no menu item \"" + title + "\"");
    }

    /** The back key: closes the dialog on top, else goes to the activity. */
    public void back() {
        List<Dialog> dialogs = shownDialogs();
        if (!dialogs.isEmpty()) {
            dialogs.get(dialogs.size() - 1).onBackPressed();
        } else {
            top().onBackPressed();
        }
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = shownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            roots.add(dialogs.get(i).getWindow().getDecorView());
        }
        roots.add(top().getWindow().getDecorView());
        return roots;
    }

    /** The text view that shows {@code text}, exactly or else within a longer text. */
    private View find(String text) {
        View exact = first(v -> v instanceof TextView && shown(v).equalsIgnoreCase(text));
        return exact != null ? exact : first(v -> v instanceof TextView && shown(v).toLowerCase().contains(text.toLowerCase()));
    }

    private static String shown(View textView) {
        return ((TextView) textView).getText().toString().trim();
    }

    /** The first view that shows and matches, in the dialogs on top first, then in the activity. */
    private View first(Predicate<View> matches) {
        for (View root : roots()) {
            View found = first(root, matches);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View first(View view, Predicate<View> matches) {
        if (!view.isShown()) {
            return null;
        }
        if (matches.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = first(group.getChildAt(i), matches);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
