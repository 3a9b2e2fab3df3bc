package co.telvedor.cotaxi;

import android.app.Application;

import com.firebase.client.Firebase;
import com.parse.Parse;
import com.parse.http.ParseHttpRequest;
import com.parse.http.ParseHttpResponse;
import com.parse.http.ParseNetworkInterceptor;

import java.io.IOException;

/**
 * The app's start: sets up Parse and Firebase from the settings before any screen opens.
 */
public class CoTaxiApplication extends Application {

    /** Where the Parse SDK sends its requests; they are pointed at the server of the settings. */
    private static final String PARSE_API_PREFIX = "https://api.parse.com/1/";

    @Override
    public void onCreate() {
        super.onCreate();

        final String serverUrl = getString(R.string.parse_server_url);
        // Must be added before Parse.initialize, which refuses new interceptors afterwards.
        Parse.addParseNetworkInterceptor(new ParseNetworkInterceptor() {
            @Override
            public ParseHttpResponse intercept(Chain chain) throws IOException {
                ParseHttpRequest request = chain.getRequest();
                String url = request.getUrl();
                if (url.startsWith(PARSE_API_PREFIX)) {
                    request = new ParseHttpRequest.Builder(request)
                            .setUrl(serverUrl + url.substring(PARSE_API_PREFIX.length())).build();
                }
                return chain.proceed(request);
            }
        });
        Parse.initialize(this, getString(R.string.parse_app_id), getString(R.string.parse_client_key));

        Firebase.setAndroidContext(this);
    }
}
