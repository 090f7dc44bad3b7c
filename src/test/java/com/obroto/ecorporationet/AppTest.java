/*
 * Runs the whole app under Robolectric. Each test starts a CurpSite HTTP server on a free local
 * port, points the app at it through the curp.server property, builds MainActivity and then works
 * a tab through its views as a person would. The fragments talk to the server on their own
 * threads, so every action is followed by settle, which idles the main looper until the reload
 * arrows stop animating. Results are read back from the result label, the Download folder, the
 * started viewer Intent and the "Ads" log lines.
 */
package com.obroto.ecorporationet;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.view.View;

import curpsite.CurpSite;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the app as README says: MainActivity with the real fragments, against the CURP site
 * stand-in of stubs/site on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * A CURP the tests expect the server's registry to match. One test types it in lower case and
     * still expects the file to be named in upper case.
     */
    private static final String JUAN = "GOMJ900305HDFMRN05";
    /**
     * The message both tabs must show when the site finds nobody and the printed document comes
     * back empty.
     */
    private static final String RECARGE = "No se pudo procesar su solicitud, recarge en flechas circulares para obtener un nuevo código";
    private CurpSite site;
    private ActivityController<MainActivity> app;
    private MainActivity activity;
    private File downloads;

    @Before
    public void startApp() throws Exception {
        // Port 0 lets the system pick a free port, which port() reads back.
        site = new CurpSite(0);
        site.start();
        // Set before the activity is built, so the captcha requests the tabs make at start already
        // reach this server.
        System.setProperty("curp.server", "http://127.0.0.1:" + site.port());
        // A phone has a Download folder; Robolectric's fresh external storage does not.
        downloads = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // FileProvider keeps the roots it found in a static cache, which outlives that folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // setup() runs the activity through create, start and resume and makes it visible.
        app = Robolectric.buildActivity(MainActivity.class).setup();
        activity = app.get();
    }

    @After
    public void stopSite() {
        site.stop();
    }

    @Test
    public void startShowsBothTabsEachWithACaptcha() throws Exception {
        TabHost tabs = activity.findViewById(android.R.id.tabhost);
        assertEquals("CURP", shadowOf(shadowOf(tabs).getSpecByTag("curp")).getIndicatorLabel());
        assertEquals("Datos", shadowOf(shadowOf(tabs).getSpecByTag("data")).getIndicatorLabel());
        for (String tag : new String[] {"curp", "data"}) {
            View tab = tab(tag);
            assertEquals("", message(tab));
            // 160 is the width of the image CurpSite draws, so this shows the bitmap came from the
            // server.
            assertEquals(160, captcha(tab).getWidth());
        }
        // AdView.loadAd writes this line, so the banner was asked to load.
        assertTrue(ShadowLog.getLogsForTag("Ads").stream().anyMatch(log -> log.msg.equals("banner loaded")));
    }

    @Test
    public void reloadShowsANewCaptchaOrTheConnectionMessage() throws Exception {
        for (String tag : new String[] {"curp", "data"}) {
            View tab = tab(tag);
            Bitmap first = captcha(tab);
            String code = site.lastCode();
            type(tab, R.id.txtCaptcha, code);
            click(tab, R.id.btnReload);
            // assertNotSame compares objects, so a reload must set a new Bitmap rather than keep
            // the old one.
            assertNotSame(first, captcha(tab));
            // The server makes a new code for each captcha request, so a changed code means the
            // image was fetched again.
            assertNotEquals(code, site.lastCode());
            assertEquals("", text(tab, R.id.txtCaptcha));
        }
        // With the server gone, each reload fails. Only the start of the message is fixed, hence
        // startsWith.
        site.stop();
        for (String tag : new String[] {"curp", "data"}) {
            View tab = tab(tag);
            click(tab, R.id.btnReload);
            assertTrue(message(tab).startsWith("No fue posible establecer conexión, asegúrese de tener salida a internet; "));
        }
    }

    @Test
    public void pdfByCurpIsSavedAndOpenedThenTheInterstitialShows() throws Exception {
        View tab = tab("curp");
        grantStorage();
        // Two rounds: the second saves over the same file name and must lead to the second
        // interstitial.
        for (int download = 1; download <= 2; download++) {
            type(tab, R.id.txtCURP, JUAN.toLowerCase());
            type(tab, R.id.txtCaptcha, site.lastCode());
            assertEquals("El archivo fue descargado en la ruta: Download/" + JUAN + ".pdf", press(tab));
            assertPdfOpened(new File(downloads, JUAN + ".pdf"), JUAN);
            // Five seconds later the interstitial shows; closing it loads the next one.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(4900));
            // At 4900 ms no new interstitial has shown; at 5000 ms exactly one more has. In round
            // 2, for example, the count goes from 1 to 2.
            assertEquals(download - 1, interstitialsShown());
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            assertEquals(download, interstitialsShown());
            // The server clears the session's code after a query, so each round needs a fresh
            // captcha.
            click(tab, R.id.btnReload);
        }
    }

    @Test
    public void curpButtonChecksItsInputAndTheSiteAnswers() throws Exception {
        View tab = tab("curp");
        grantStorage();
        assertCaptchaChecked(tab);
        // With a valid code typed but no CURP, the CURP field is the next thing checked.
        assertEquals("Capture el CURP", press(tab));
        // 17 of the 18 characters must be refused before anything is sent.
        type(tab, R.id.txtCURP, JUAN.substring(0, 17));
        assertEquals("Capture todos los digitos del CURP", press(tab));
        // A wrong code is refused and spends the session.
        type(tab, R.id.txtCURP, JUAN);
        type(tab, R.id.txtCaptcha, "WRONG");
        assertEquals("No se pudo procesar su solicitud, verifique sus datos", press(tab));
        // Pressing again without reloading is refused with the request to reload.
        assertEquals("Recarge en flechas circulares para obtener un nuevo código", press(tab));
        // A CURP the site lacks gives an empty document.
        click(tab, R.id.btnReload);
        // A well-formed CURP that the registry lacks: the query finds no match, and print answers
        // with an empty body.
        type(tab, R.id.txtCURP, "XAXX010101HDFXXX01");
        type(tab, R.id.txtCaptcha, site.lastCode());
        assertEquals(RECARGE, press(tab));
        // Nothing may be saved for an empty answer.
        assertEquals(0, downloads.list().length);
    }

    @Test
    public void pdfByDataAsksForStorageThenIsSavedAndOpened() throws Exception {
        View tab = tab("data");
        // DatePickerDialog months start at 0, so 11 is December, as the label check below
        // confirms.
        fillPerson(tab, "Ana", "Lopez", "Ruiz", 1985, 11, 24);
        assertEquals("24-diciembre-1985", text(tab, R.id.lblFecha));
        ((Spinner) tab.findViewById(R.id.spnSexo)).setSelection(1);
        ((Spinner) tab.findViewById(R.id.spnEstado)).setSelection(13);
        type(tab, R.id.txtCaptcha, site.lastCode());
        // Storage was not granted here, so the press must ask for it before saving.
        click(tab, R.id.btnGetCURP);
        answerStoragePrompt(tab);
        // On this tab the file is named CURP.pdf, not after the CURP as on the other tab.
        assertEquals("El archivo fue descargado en la ruta: Download/CURP.pdf", message(tab));
        assertPdfOpened(new File(downloads, "CURP.pdf"), "LORA851224MJCPZN08");
    }

    @Test
    public void dataButtonChecksItsInputAndTheSiteAnswers() throws Exception {
        View tab = tab("data");
        grantStorage();
        assertCaptchaChecked(tab);
        // Each press reports the first empty field, in the order name, first surname, second
        // surname, birth date.
        assertEquals("Capture el nombre(s)", press(tab));
        type(tab, R.id.txtNombre, "Juan");
        assertEquals("Capture el apellido paterno", press(tab));
        type(tab, R.id.txtApPaterno, "Gomez");
        assertEquals("Capture el apellido materno", press(tab));
        type(tab, R.id.txtApMaterno, "Martinez");
        assertEquals("Capture la fecha de nacimiento", press(tab));
        // A wrong code is refused.
        fillPerson(tab, "Juan", "Gomez", "Martinez", 1990, 2, 5);
        type(tab, R.id.txtCaptcha, "WRONG");
        assertEquals("No se pudo procesar su solicitud, verifique sus datos", press(tab));
        // Juan was born in DF, not in Aguascalientes (position 0): the site finds nobody.
        click(tab, R.id.btnReload);
        type(tab, R.id.txtCaptcha, site.lastCode());
        // The sex and state spinners were never set, so they stay at their first positions and the
        // person data match no registry row.
        assertEquals(RECARGE, press(tab));
        assertEquals(0, downloads.list().length);
    }

    @Test
    public void storagePromptAnsweredYesLetsTheCurpDownloadGoOn() throws Exception {
        View tab = tab("curp");
        // No grantStorage in this test: the press must stop at the prompt until it is answered.
        type(tab, R.id.txtCURP, JUAN);
        type(tab, R.id.txtCaptcha, site.lastCode());
        click(tab, R.id.btnGetCURP);
        answerStoragePrompt(tab);
        assertTrue(new File(downloads, JUAN + ".pdf").exists());
    }

    @Test
    public void closingTheAppWhileTheSiteAnswersCrashesNoThread() throws Exception {
        // Collects uncaught exceptions from any thread, the fragments' worker threads included, in
        // place of the default handler.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // A site that takes the requests and, once the app is gone, drops them unanswered.
        try {
            // A socket that accepts connections but never answers, so requests hang until it is
            // closed.
            try (ServerSocket slow = new ServerSocket(0)) {
                View tab = tab("curp");
                System.setProperty("curp.server", "http://127.0.0.1:" + slow.getLocalPort());
                grantStorage();
                type(tab, R.id.txtCURP, JUAN);
                type(tab, R.id.txtCaptcha, site.lastCode());
                tab.findViewById(R.id.btnGetCURP).performClick();
                // Blocks until the CURP tab's download request connects.
                Socket download = slow.accept();
                ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag("data");
                shadowOf(getMainLooper()).idle();
                // Showing the data tab for the first time makes it fetch its captcha, which also
                // goes to the silent socket.
                Socket captcha = slow.accept();
                // The activity is destroyed while both requests wait. Closing the sockets
                // afterwards makes the requests fail with no live screen left to update.
                app.pause().stop().destroy();
                download.close();
                captcha.close();
            }
            // Gives the worker threads time to see the closed sockets and finish.
            Thread.sleep(1000);
        } finally {
            // Restored even if an assertion fails, so later tests keep the normal handler.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Comparing as a string puts any collected exception into the failure message.
        assertEquals("[]", crashes.toString());
    }

    /** Shows the tab and waits for its first captcha. */
    private View tab(String tag) throws InterruptedException {
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        // Idling lets the tab switch take place, so the fragment's view exists.
        shadowOf(getMainLooper()).idle();
        // FragmentTabHost adds each fragment under its tab tag, which is why the tag finds it.
        View tab = activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
        settle(tab);
        return tab;
    }

    /** Lets the UI thread run while the fragment's thread works, until the reload arrows stop. */
    private static void settle(View tab) throws InterruptedException {
        // After 30 s the wait gives up, so a request that never finishes ends the wait rather than
        // the whole run.
        long deadline = System.currentTimeMillis() + 30000;
        do {
            // The do-while idles at least once, even when no background work was started.
            shadowOf(getMainLooper()).idle();
            // Real time passes so the fragment's thread can progress and post its results to the
            // main looper.
            Thread.sleep(10);
        } while (tab.findViewById(R.id.btnReload).getAnimation() != null && System.currentTimeMillis() < deadline);
    }

    private static void click(View tab, int id) throws InterruptedException {
        tab.findViewById(id).performClick();
        settle(tab);
    }

    /** Presses the download button and gives the message it leaves. */
    private static String press(View tab) throws InterruptedException {
        click(tab, R.id.btnGetCURP);
        return message(tab);
    }

    /** Both tabs refuse an empty captcha or one shorter than 5 first; then the session's code is typed. */
    private void assertCaptchaChecked(View tab) throws InterruptedException {
        // An empty field and a four-character code both get this same message.
        assertEquals("Capture todos los códigos de la imagen", press(tab));
        type(tab, R.id.txtCaptcha, "AB12");
        assertEquals("Capture todos los códigos de la imagen", press(tab));
        // Leaves the session's valid code typed for the caller's next checks.
        type(tab, R.id.txtCaptcha, site.lastCode());
    }

    private static void type(View tab, int id, String text) {
        ((TextView) tab.findViewById(id)).setText(text);
    }

    private static String text(View tab, int id) {
        return ((TextView) tab.findViewById(id)).getText().toString();
    }

    private static String message(View tab) {
        // The label is compared trimmed, so whitespace around the message does not matter.
        return text(tab, R.id.result).trim();
    }

    private static Bitmap captcha(View tab) {
        return ((BitmapDrawable) ((ImageView) tab.findViewById(R.id.imgCaptcha)).getDrawable()).getBitmap();
    }

    private static void fillPerson(View tab, String name, String first, String second, int year, int month, int day) {
        type(tab, R.id.txtNombre, name);
        type(tab, R.id.txtApPaterno, first);
        type(tab, R.id.txtApMaterno, second);
        tab.findViewById(R.id.picDate).performClick();
        // The date control opens a DatePickerDialog, and the latest dialog shown is that one.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        // Pressing the positive button runs the date-set listener, which fills lblFecha.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static void grantStorage() {
        // Grants at the application level, so the app's later permission checks pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Checks the button asked for storage, then grants it as the person would. */
    private void answerStoragePrompt(View tab) throws InterruptedException {
        // The last request the activity made. Its request code is needed to route the answer back.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Nothing may be written before the answer arrives.
        assertEquals(0, downloads.list().length);
        grantStorage();
        // Robolectric does not answer permission requests, so the result is delivered by hand.
        // FragmentActivity then passes it on to the fragment that asked.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        settle(tab);
    }

    private void assertPdfOpened(File pdf, String curp) throws Exception {
        // ISO-8859-1 maps each byte to one char, so the PDF header and text can be searched as a
        // string.
        String content = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(content.startsWith("%PDF") && content.contains("(CURP: " + curp + ")"));
        // Takes the next started Intent off the queue, so each download must have opened the
        // viewer once.
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // The content URI must come from FileProvider under this authority, not from a plain file
        // path.
        assertEquals("com.obroto.ecorporationet.provider", viewer.getData().getAuthority());
        assertTrue(viewer.getData().getPath().endsWith("/" + pdf.getName()));
    }

    private static long interstitialsShown() {
        // Each InterstitialAd.show logs this line once, so the count equals the number of
        // interstitials shown.
        return ShadowLog.getLogsForTag("Ads").stream().filter(log -> log.msg.equals("interstitial shown")).count();
    }
}
