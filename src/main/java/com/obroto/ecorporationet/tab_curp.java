/*
 * Runs a two-step CURP lookup against a web server from a tab fragment. onViewCreated sets up ads,
 * views and button handlers, then calls reload, which on a worker thread fetches the start page,
 * keeps its session cookies in SessionCookies and decodes the captcha image. The submit button
 * checks the typed captcha and CURP, asks for storage permission if needed, and then getPDF posts
 * both values with the same cookies, downloads the PDF to the Downloads folder and opens it.
 * getPDF sets SessionCookies to null, so the button refuses another request until reload has
 * fetched a new captcha.
 */
package com.obroto.ecorporationet;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class tab_curp extends Fragment {
    private Animation turn_round;
    private InterstitialAd mInterstitialAd;
    /**
     * Cookies of the current captcha session. A null or empty map means there is no usable
     * captcha, which the submit button checks before anything else. reload sets it and getPDF
     * clears it, from worker and UI threads.
     */
    private Map<String, String> SessionCookies = null;
    private TextView txtMessage;
    private EditText txtCaptcha;
    private EditText txtCURP;
    private ImageView imaCaptcha;
    private ImageView btnReload;
    private Bitmap bmpCaptcha;
    private Connection connection;
    private Document document;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
     * resume the download.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static final String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public tab_curp() {
        // Required empty public constructor
    }

    /**
     * Both parameters are ignored and a plain instance is returned.
     */
    public static tab_curp newInstance(String param1, String param2) {
        tab_curp fragment = new tab_curp();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tab_curp, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The interstitial starts loading here so it can be ready when a download finishes.
        MobileAds.initialize(getView().getContext(), getString(R.string.app_admob_id));
        this.mInterstitialAd = new InterstitialAd(this.getView().getContext());
        this.mInterstitialAd.setAdUnitId(getString(R.string.Intersticial_ad_unit_id));
        this.mInterstitialAd.loadAd(new AdRequest.Builder().build());
        // Loading a new ad on close lets a later successful download show another interstitial.
        this.mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
        AdView mAdView = getView().findViewById(R.id.adView);
        mAdView.loadAd(new AdRequest.Builder().build());
        this.turn_round = AnimationUtils.loadAnimation(this.getView().getContext(), R.anim.turn_round);
        this.txtMessage = getView().findViewById(R.id.result);
        // The result text uses a font loaded from the app's assets.
        Typeface type = Typeface.createFromAsset(getActivity().getAssets(), "fonts/robotomedium.ttf");
        this.txtMessage.setTypeface(type);
        this.txtCaptcha = getView().findViewById(R.id.txtCaptcha);
        this.txtCURP = getView().findViewById(R.id.txtCURP);
        this.imaCaptcha = getView().findViewById(R.id.imgCaptcha);
        this.btnReload = getView().findViewById(R.id.btnReload);
        this.btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reload();
            }
        });
        Button btnPrintPDF = getView().findViewById(R.id.btnGetCURP);
        btnPrintPDF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks stop at the first failure. With cookies present, a 4-character captcha
                // gives the captcha message even if the CURP is also short. A 5-character captcha
                // with a 17-character CURP gives the digits message.
                if (SessionCookies != null && !SessionCookies.isEmpty()) {
                    if (txtCaptcha.getText().toString().equals("") || txtCaptcha.getText().toString().length() < 5) {
                        txtMessage.setText("Capture todos los códigos de la imagen");
                        return;
                    } else if (txtCURP.getText().toString().equals("")) {
                        txtMessage.setText("Capture el CURP");
                        return;
                    } else if (txtCURP.getText().toString().length() < 18) {
                        txtMessage.setText("Capture todos los digitos del CURP");
                        return;
                    }
                    int permissionWrite = ActivityCompat.checkSelfPermission(getView().getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    int permissionRead = ActivityCompat.checkSelfPermission(getView().getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
                    // If either storage permission is missing, both are requested and the download
                    // waits for onRequestPermissionsResult. Otherwise getPDF runs at once.
                    if (permissionWrite != PackageManager.PERMISSION_GRANTED || permissionRead != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE );
                    } else {
                        getPDF();
                    }
                } else {
                    txtMessage.setText("Recarge en flechas circulares para obtener un nuevo código");
                }

            }
        });
        // Loads the first captcha as soon as the view is ready.
        reload();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getPDF();
                }
                return;
        }
    }


    /**
     * Fetches a fresh captcha session on a worker thread while the reload icon spins. The results
     * reach the views only through runOnUiThread below.
     */
    private void reload() {
        this.txtMessage.setText("");
        this.btnReload.startAnimation(this.turn_round);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final StringBuilder builder = new StringBuilder();
                try {
                    // The server base can be overridden with the curp.server system property. The
                    // start page sets the session cookies that the captcha image and the later
                    // query must carry.
                    connection = Jsoup.connect(System.getProperty("curp.server", "https://consultas.curp.gob.mx") + "/CurpSP/gobmx/inicio.jsp");
                    connection.timeout(20000);
                    document = connection.get();
                    SessionCookies = connection.response().cookies();

                    // The image URL is the src of the element with id capt, made absolute.
                    // ignoreContentType lets Jsoup return non-HTML bytes instead of rejecting
                    // them.
                    Connection.Response resultImageResponse = Jsoup.connect(document.getElementById("capt").absUrl("src")).cookies(SessionCookies).ignoreContentType(true).timeout(20000).execute();
                    byte[] byteArray = resultImageResponse.bodyAsBytes();

                    // BitmapFactory returns null if the bytes cannot be decoded as an image.
                    bmpCaptcha = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

                } catch (Exception e) {
                    // Any failure lands here, including a missing capt element. Fields set before
                    // the failure keep their new values, for example SessionCookies when only the
                    // image request failed.
                    builder.append("No fue posible establecer conexión, asegúrese de tener salida a internet");
                    builder.append("; " + e.getMessage());
                    builder.append("\n");
                }
                final Activity activity = getActivity();
                // The fragment may have been detached while the request ran. With no activity to
                // post to, the result is dropped.
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // After a failure this may still be the previous bitmap, or null.
                        imaCaptcha.setImageBitmap(bmpCaptcha);
                        btnReload.clearAnimation();
                        txtCaptcha.setText("");
                        txtMessage.setText(builder.toString());
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Submits the query and downloads the PDF on a worker thread, then reports on the UI thread
     * and, on success, schedules the interstitial.
     */
    private void getPDF() {
        this.txtMessage.setText("");
        this.btnReload.startAnimation(this.turn_round);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final StringBuilder builder = new StringBuilder();
                try {
                    // The upper-cased CURP also names the saved file. The captcha is trimmed and
                    // upper-cased before sending.
                    String CURP = txtCURP.getText().toString().toUpperCase();
                    String code = txtCaptcha.getText().toString().trim().toUpperCase();

                    // submit the CURP query together with the captcha code
                    document = Jsoup
                            .connect(System.getProperty("curp.server", "https://consultas.curp.gob.mx") + "/CurpSP/gobmx/consultaXCurp.do")
                            .data("codigo", code)
                            .data("strCurp", CURP)
                            .data("strtipo", "B")
                            .cookie("recarga", "no")
                            .cookies(SessionCookies)
                            .header("Origin", "https://consultas.curp.gob.mx")
                            .referrer("https://consultas.curp.gob.mx/CurpSP/gobmx/inicio.jsp")
                            .timeout(25000)
                            .post()
                    ;
                    // The reply page is searched for the server's invalid-code text. Only when
                    // that text is absent is the PDF requested, with the same session cookies.
                    if (!document.body().text().contains("El c\u00f3digo de verificaci\u00f3n es inv\u00e1lido")) {
                        Connection.Response pdfResponse = Jsoup
                                .connect(System.getProperty("curp.server", "https://consultas.curp.gob.mx") + "/CurpSP/imprimirr.do")
                                .cookie("recarga", "no")
                                .cookies(SessionCookies)
                                .ignoreContentType(true)
                                .timeout(25000)
                                .method(Connection.Method.POST)
                                .execute()
                        ;
                        // The session is dropped right after the PDF request, so the captcha is
                        // never reused, whatever the outcome.
                        SessionCookies = null;

                        byte[] pdfBytes = pdfResponse.bodyAsBytes();
                        // An empty body is treated as an expired session, and the user is told to
                        // load a new captcha.
                        if (pdfBytes.length != 0) {
                            // The file goes to Downloads/<CURP>.pdf under external storage.
                            // FileOutputStream replaces any earlier file for the same CURP.
                            File myFile = new File(Environment.getExternalStorageDirectory().toString() + File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator + CURP + ".pdf");
                            FileOutputStream fos = new FileOutputStream(myFile);
                            try {
                                fos.write(pdfBytes);
                            } finally {
                                fos.close();
                            }
                            // Only the parent folder name is shown, for example
                            // "Download/<CURP>.pdf". The UI step looks for this leading text to
                            // decide whether to show the ad.
                            builder.append("El archivo fue descargado en la ruta: " + myFile.getParentFile().getName() + File.separator + CURP + ".pdf");


                            try {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                // From Android N a file URI cannot be passed to another app. So a
                                // content URI from the FileProvider authority is used, with a read
                                // grant for the viewer.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    Uri contentUri = FileProvider.getUriForFile(getView().getContext(), "com.obroto.ecorporationet.provider", myFile);
                                    intent.setDataAndType(contentUri, "application/pdf");
                                } else {
                                    Uri uri = Uri.fromFile(myFile);
                                    intent.setDataAndType(uri, "application/pdf");
                                }

                                startActivity(intent);
                            } catch (Exception e) {
                                // A viewer failure is appended after the success text, so the
                                // download still counts as successful and the ad still follows.
                                builder.append("Error : " + e.getMessage());
                                builder.append("\n");

                            }

                        } else {
                            builder.append("No se pudo procesar su solicitud, recarge en flechas circulares para obtener un nuevo código");
                            builder.append("\n");
                        }
                    } else {
                        builder.append("No se pudo procesar su solicitud, verifique sus datos");
                        builder.append("\n");
                    }

                } catch (Exception e) {
                    // Network, parse and file-write failures all give the same check-your-data
                    // message.
                    builder.append("No se pudo procesar su solicitud, verifique sus datos");
                    builder.append("\n");
                }
                final Activity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing again on the UI thread also covers the invalid-code and
                        // exception paths, which never reach the clear above.
                        SessionCookies = null;
                        btnReload.clearAnimation();
                        txtCaptcha.setText("");
                        txtMessage.setText(builder.toString());
                        if(builder.toString().contains("El archivo fue descargado")){
                                    // The ad is shown 5000 ms after a successful download, once
                                    // the PDF viewer has had time to open.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // If the ad has not finished loading, only a debug log
                                            // is written and no ad appears for this download.
                                            if (mInterstitialAd.isLoaded()) {
                                                mInterstitialAd.show();
                                            } else {
                                                Log.d("TAG", "The interstitial wasn't loaded yet.");
                                            }
                                        }
                                    }, 5000);
                        }

                    }
                });
            }
        });
        thread.start();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


}
