/*
 * Lets the user request a personal registry PDF: it collects names, sex, birth state and birth
 * date, shows a captcha image fetched from a remote server, and posts the form to download the
 * PDF. reload() runs on a worker thread, loads the start page, keeps its cookies in SessionCookies
 * and decodes the captcha into a bitmap. getPDF() sends the form with those same cookies, fetches
 * the PDF, saves it to the Downloads folder and opens a viewer. After any getPDF attempt the
 * session is cleared, so a new reload must run before the next request. Worker results always
 * return to the UI thread as text in txtMessage, and a loaded interstitial ad is shown after a
 * successful download.
 */
package com.obroto.ecorporationet;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Fragment whose worker threads and UI callbacks share the session, captcha bitmap and date fields
 * held below.
 */
public class tab_data extends Fragment {
    private InterstitialAd mInterstitialAd;
    private Connection connection;
    private Document document;
    /**
     * Null or empty means there is no usable session. reload's worker sets it, and getPDF sets it
     * back to null both on its worker and in its UI callback.
     */
    private Map<String, String> SessionCookies = null;

    private TextView txtMessage;
    private EditText txtCaptcha;
    private EditText txtNombre;
    private EditText txtApPaterno;
    private EditText txtApMaterno;
    private Spinner spnSexo;
    private Spinner spnEstado;
    private ImageView imaCaptcha;
    private TextView lblFecha;
    ImageButton picDate;
    /**
     * The date picked in the dialog; mes is zero-based as DatePicker reports it (0 is January),
     * and anio 0 means no date has been picked yet.
     */
    int dia,mes,anio;
    /**
     * Assigned on reload's worker thread and shown on the UI thread; if the fetch throws before
     * assignment, the previous bitmap is shown again.
     */
    private Bitmap bmpCaptcha;
    private ImageView btnReload;

    private Animation turn_round;
    /**
     * SexoValue is indexed by the same spinner position as SexoDisplay, so both arrays must keep
     * the same order: "Femenino" at 1 sends "M".
     */
    String[] SexoDisplay = { "Masculino","Femenino"};
    String[] SexoValue = {"H", "M"};
    /**
     * Parallel to EstadoValue with 33 entries each; position 8, "DISTRITO FEDERAL", is sent as
     * "DF".
     */
    String[] EstadoDisplay = { "AGUASCALIENTES","BAJA CALIFORNIA","BAJA CALIFORNIA SUR","CAMPECHE","COAHUILA DE ZARAGOZA","COLIMA","CHIAPAS","CHIHUAHUA","DISTRITO FEDERAL","DURANGO"
            ,"GUANAJUATO","GUERRERO","HIDALGO","JALISCO","MEXICO","MICHOACAN DE OCAMPO","MORELOS","NAYARIT","NUEVO LEON","OAXACA","PUEBLA","QUERETARO DE ARTEAGA","QUINTANA ROO","SAN LUIS POTOSI"
            ,"SINALOA","SONORA", "TABASCO", "TAMAULIPAS", "TLAXCALA", "VERACRUZ", "YUCATAN", "ZACATECAS", "NACIDO EN EL EXTRANJERO"};
    String[] EstadoValue = {"AS","BC","BS","CC","CL","CM","CS","CH","DF","DG","GT","GR","HG","JC","MC","MN","MS","NT","NL","OC","PL","QT","QR","SP","SL","SR","TC","TS","TL","VZ","YN","ZS","NE"};
    /**
     * Indexed by the picker's zero-based month, so month 2 with day 5 and year 1990 gives the
     * label "5-marzo-1990".
     */
    final String[] months=new String[]{"enero","febrero","marzo","abril","mayo","junio","julio","agosto","septiembre","octubre","noviembre","diciembre" };
    /**
     * Both parameters are ignored; this returns a plain instance with no arguments set.
     */
    public static tab_data newInstance(String param1, String param2) {
        tab_data fragment = new tab_data();
        return fragment;
    }
    public tab_data() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tab_data, container, false);
    }
    /**
     * Runs in order: ads, view lookups, listeners, then reload(), which needs txtMessage,
     * btnReload and turn_round already assigned.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // ads
        MobileAds.initialize(getView().getContext(), getString(R.string.app_admob_id));

        // The interstitial is loaded now so one can be ready when a download succeeds.
        mInterstitialAd = new InterstitialAd(getView().getContext());
		mInterstitialAd.setAdUnitId(getString(R.string.Intersticial_ad_unit_id));
		mInterstitialAd.loadAd(new AdRequest.Builder().build());
        // Each close triggers a new load, so a later success can show another ad.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                //Request for new ad when user returns.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
        AdView mAdView = getView().findViewById(R.id.adView);
        mAdView.loadAd(new AdRequest.Builder().build());

        // end ad
        turn_round = AnimationUtils.loadAnimation(getView().getContext(), R.anim.turn_round);
        txtMessage = getView().findViewById(R.id.result);
        // The asset font is applied only to the message view.
        Typeface font = Typeface.createFromAsset( getActivity().getAssets(), "fonts/robotomedium.ttf" );
        txtMessage.setTypeface(font);
        txtCaptcha = getView().findViewById(R.id.txtCaptcha);
        txtNombre= getView().findViewById(R.id.txtNombre);
        txtApPaterno= getView().findViewById(R.id.txtApPaterno);
        txtApMaterno= getView().findViewById(R.id.txtApMaterno);
        imaCaptcha = getView().findViewById(R.id.imgCaptcha);
        btnReload = getView().findViewById(R.id.btnReload);
        lblFecha= getView().findViewById(R.id.lblFecha);
        picDate = getView().findViewById(R.id.picDate);
        picDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog opens on today's date until a date has been picked, then reopens on
                // the last picked date.
                Calendar now = Calendar.getInstance(new Locale("es", "MX"));
                int yearNow, monthNow, dayNow;
                if (anio == 0) {
                    yearNow = now.get(Calendar.YEAR);
                    monthNow = now.get(Calendar.MONTH);
                    dayNow = now.get(Calendar.DAY_OF_MONTH);
                } else {
                    yearNow = anio;
                    monthNow = mes;
                    dayNow = dia;
                }

                DatePickerDialog datePickerDialog = new DatePickerDialog(getView().getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int Year, int mesSeleccionado, int diaSeleccionado) {
                        // Stores the raw picker values; getPDF adds one to mes before sending it.
                        dia = diaSeleccionado;
                        mes = mesSeleccionado;
                        anio = Year;
                        lblFecha.setText(diaSeleccionado + "-" + months[mesSeleccionado] + "-" + Year);

                    }
                }, yearNow, monthNow, dayNow);
                datePickerDialog.show();
            }
        });
        //////  cbo sexo
        ArrayAdapter adapterSexo = new ArrayAdapter(getView().getContext(),android.R.layout.simple_spinner_item,SexoDisplay);
        adapterSexo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnSexo = getView().findViewById(R.id.spnSexo);
        spnSexo.setAdapter(adapterSexo);
        ////// cbo estado
        ArrayAdapter adapterEstado = new ArrayAdapter(getView().getContext(),android.R.layout.simple_spinner_item,EstadoDisplay);
        adapterEstado.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnEstado = getView().findViewById(R.id.spnEstado);
        spnEstado.setAdapter(adapterEstado);
        //// fin cbos

        btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reload();
            }
        });
        final Button btnCURP= getView().findViewById(R.id.btnGetCURP);
        btnCURP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A session exists only after a successful reload and is gone after any getPDF
                // attempt, so the user is asked to reload otherwise.
                if (SessionCookies!= null && !SessionCookies.isEmpty()){

                    // Any entry shorter than five characters, empty included, is rejected; the
                    // checks run in order, and only the first failing field's message is shown.
                    if(txtCaptcha.getText().toString().equals("") || txtCaptcha.getText().toString().length()<5) {
                        txtMessage.setText("Capture todos los códigos de la imagen");
                        return;
                    }
                    if(txtNombre.getText().toString().equals("")){
                        txtMessage.setText("Capture el nombre(s)");
                        return;
                    }
                    if(txtApPaterno.getText().toString().equals("")){
                        txtMessage.setText("Capture el apellido paterno");
                        return;
                    }
                    if(txtApMaterno.getText().toString().equals("")){
                        txtMessage.setText("Capture el apellido materno");
                        return;
                    }
                    // anio stays 0 until the date dialog has been confirmed once.
                    if(anio==0){
                        txtMessage.setText("Capture la fecha de nacimiento");
                        return;
                    }


                    // Both storage permissions must be granted before writing the PDF; otherwise
                    // they are requested and getPDF continues from onRequestPermissionsResult.
                    int permissionWrite = ActivityCompat.checkSelfPermission(getView().getContext(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    int permissionRead = ActivityCompat.checkSelfPermission(getView().getContext(),
                            Manifest.permission.READ_EXTERNAL_STORAGE);

                    // The fragment's own requestPermissions is used, so the result arrives in this
                    // fragment's onRequestPermissionsResult.
                    if (permissionWrite != PackageManager.PERMISSION_GRANTED || permissionRead != PackageManager.PERMISSION_GRANTED ) {
                        // We don't have permission so prompt the user
                        requestPermissions(
                                PERMISSIONS_STORAGE,
                                REQUEST_EXTERNAL_STORAGE
                        );
                    }else {
                        getPDF();
                    }
                }
                else
                    txtMessage.setText("Recarge en flechas circulares para obtener un nuevo código");

            }
        });
        reload();

    }

    /**
     * Request code that onRequestPermissionsResult matches to resume the download.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static final String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Only the first result is checked, which is READ_EXTERNAL_STORAGE given the order of
     * PERMISSIONS_STORAGE; on denial nothing happens and no message is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_EXTERNAL_STORAGE){
            if (grantResults.length > 0 && grantResults[0]
                    == PackageManager.PERMISSION_GRANTED){
                getPDF();
            }
        }
    }


    /**
     * Starts a new session: the button spins while a worker thread fetches the page and captcha,
     * and the UI callback stops it.
     */
    private void reload(){
        txtMessage.setText("");
        btnReload.startAnimation(turn_round);
        Thread threadDoWork = new Thread(new Runnable() {
            final StringBuilder responseText = new StringBuilder();
            @Override
            public void run() {
                try {

                    // The base URL comes from the system property curp.server, with the fixed host
                    // as default; the start page is fetched with a 20-second timeout.
                    connection = Jsoup.connect(System.getProperty("curp.server", "https://consultas.curp.gob.mx") + "/CurpSP/gobmx/inicio.jsp");
                    connection.timeout(20000);
                    document = connection.get();

                    // These cookies tie the captcha below and the later form posts to one server
                    // session.
                    SessionCookies = connection.response().cookies();

                    // Jsoup returns null when no element has id "capt", so a changed page throws
                    // here and ends up in the catch block's message.
                    String captcha_url = document.getElementById("capt").absUrl("src");// get the src-attribute from the img-element

                    // Sends the session cookies so the image matches this session;
                    // ignoreContentType is needed because Jsoup otherwise rejects image content
                    // types.
                    Connection.Response resultImageResponse = Jsoup.connect(captcha_url).cookies(SessionCookies).ignoreContentType(true).timeout(20000).execute();
                    byte[] imageBytes = resultImageResponse.bodyAsBytes();
                    /// convertir el array imagen em bitmap
                    bmpCaptcha = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

                } catch (Exception e) {
                    // The message ends with the exception text after "; ", so the user sees the
                    // cause.
                    responseText.append("No fue posible establecer conexión, asegúrese de tener salida a internet");
                    responseText.append("; "+e.getMessage());
                    responseText.append("\n");
                }
                // getActivity() is null once the fragment has left its activity; the result is
                // then dropped.
                final Activity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On success responseText is empty, so the message is cleared; the captcha
                        // input is cleared in every case.
                        imaCaptcha.setImageBitmap(bmpCaptcha);
                        btnReload.clearAnimation();
                        txtCaptcha.setText("");
                        txtMessage.setText(responseText.toString());
                    }
                });
            }
        });
        threadDoWork.start();
    }

    /**
     * Sends the form and downloads the PDF on a worker thread; the UI callback at the end reports
     * the outcome whichever path was taken.
     */
    private void getPDF(){
        txtMessage.setText("");
        btnReload.startAnimation(turn_round);
        Thread threadDoWork = new Thread(new Runnable() {
            final StringBuilder responseText = new StringBuilder();
            @Override
            public void run() {
                // leaving this block early still posts the result to the UI below
                request:
                try {
                    // Every text field is trimmed and uppercased, so " juan " is sent as "JUAN".
                    String Codigo = txtCaptcha.getText().toString().trim().toUpperCase();
                    String Nombre = txtNombre.getText().toString().trim().toUpperCase();
                    String ApPaterno = txtApPaterno.getText().toString().trim().toUpperCase();
                    String ApMaterno = txtApMaterno.getText().toString().trim().toUpperCase();
                    // Spinner positions index the parallel code arrays declared at the top.
                    String sexo = SexoValue[spnSexo.getSelectedItemPosition()];
                    String Estado = EstadoValue[spnEstado.getSelectedItemPosition()];

                    // mes + 1 turns the zero-based month into a calendar month, so January is sent
                    // as "1". Origin and referrer always name the default host, even when
                    // curp.server points elsewhere.
                    document = Jsoup.connect(System.getProperty("curp.server", "https://consultas.curp.gob.mx") + "/CurpSP/gobmx/consultaXCurp.do")
                            .data("codigo", Codigo).data("strtipo", "A")
                            .data("strPrimerApellido", ApPaterno).data("strSegundoAplido", ApMaterno)
                            .data("strNombre", Nombre).data("strSexo", sexo)
                            .data("strdia", String.valueOf(dia))
                            .data("strmes", String.valueOf(mes + 1))
                            .data("stranio", String.valueOf(anio))
                            .data("strEntidadNacimiento",Estado)
                            .cookie("recarga", "no")
                            .cookies(SessionCookies)
                            .header("Origin", "https://consultas.curp.gob.mx")
                            .referrer("https://consultas.curp.gob.mx/CurpSP/gobmx/inicio.jsp")
                            .timeout(25000).post();
                    // A rejected captcha is detected only by this text in the response body; break
                    // request skips the PDF fetch but still posts the message.
                    if (document.body().text().contains("El código de verificación es inválido")) {
                        responseText.append("No se pudo procesar su solicitud, verifique sus datos");
                        responseText.append("\n");
                        break request;
                    }

                    // Fetches the PDF with a second POST on the same session; ignoreContentType
                    // lets Jsoup accept a binary body.
                    Connection.Response pdfResponse = Jsoup.connect(System.getProperty("curp.server", "https://consultas.curp.gob.mx") + "/CurpSP/imprimirr.do")
                            .cookie("recarga", "no").cookies(SessionCookies)
                            .ignoreContentType(true).timeout(25000).method(Connection.Method.POST).execute();

                    // The session counts as used once the PDF request has returned.
                    SessionCookies = null;

                    byte[] pdfBytes = pdfResponse.bodyAsBytes();
                    // An empty body means no PDF was produced, so the user is asked to reload for
                    // a new captcha.
                    if (pdfBytes.length == 0) {
                        responseText.append("No se pudo procesar su solicitud, recarge en flechas circulares para obtener un nuevo código");
                        responseText.append("\n");
                        break request;
                    }
                    // Always the same name in the public Downloads folder, so each download
                    // replaces the previous CURP.pdf.
                    String archivo = Environment.getExternalStorageDirectory().toString() + File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator + "CURP.pdf";
                    File file = new File(archivo);
                    // The finally block closes the stream even when write throws, and the outer
                    // catch reports that failure.
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        fos.write(pdfBytes);
                    } finally {
                        fos.close();
                    }
                    // The UI callback matches the text "El archivo fue descargado" to decide
                    // whether to show the ad, so both must stay identical.
                    responseText.append("El archivo fue descargado en la ruta: " + file.getParentFile().getName() + File.separator + "CURP.pdf");

                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            Uri contentUri = FileProvider.getUriForFile(getView().getContext(),"com.obroto.ecorporationet.provider",file);
                            intent.setDataAndType(contentUri, "application/pdf");
                        } else {
                            intent.setDataAndType(Uri.fromFile(file), "application/pdf");
                        }
                        // A failure here, for example when no app can open PDFs, only adds an
                        // error line; the file stays saved.
                        startActivity(intent);

                    } catch (Exception e) {
                        responseText.append("Error : "+e.getMessage());
                        responseText.append("\n");
                    }
                } catch (Exception e) {
                    // Any network, parsing or file error ends here with one generic message and no
                    // exception detail.
                    responseText.append("No se pudo procesar su solicitud, verifique sus datos");
                    responseText.append("\n");
                }
                // Posted after the break statements above too, unless the fragment has left its
                // activity. It clears the session and the captcha field whatever the outcome.
                final Activity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clears the session and the captcha field whatever the outcome, so a
                        // reload is needed before the next request.
                        SessionCookies = null;
                        btnReload.clearAnimation();
                        txtCaptcha.setText("");
                        txtMessage.setText(responseText.toString());
                        // Only a successful download schedules the interstitial, 5000 ms later,
                        // and only if it has finished loading by then.
                        if(responseText.toString().contains("El archivo fue descargado")){
                            // Created inside runOnUiThread, so the Handler uses the main looper
                            // and the delayed show runs on the UI thread.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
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
        threadDoWork.start();
    }

    /**
     * Adds no behaviour beyond the superclass.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Adds no behaviour; worker threads check getActivity() themselves after detachment.
     */
    @Override
    public void onDetach() {
        super.onDetach();
    }

}
