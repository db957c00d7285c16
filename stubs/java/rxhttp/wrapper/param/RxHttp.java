/*
 * Stands in for the RxHttp library (rxhttp.wrapper.param.RxHttp), which no registry serves.
 * Only the members the project calls: get(url), add(key, value), asClass(type), asString().
 * A GET through OkHttp on Schedulers.io(); JSON parsed with Gson. A failed request or a
 * non-2xx reply reaches onError. The URL goes through ServerSetting.redirect (stub.server).
 */
package rxhttp.wrapper.param;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class RxHttp {

    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final Gson GSON = new Gson();

    private final String url;
    private final List<String[]> queryParams = new ArrayList<>();

    private RxHttp(String url) {
        this.url = url;
    }

    /** Starts a GET request to {@code url} (leading and trailing blanks are dropped). */
    public static RxHttp get(String url) {
        return new RxHttp(url == null ? null : url.trim());
    }

    /** Adds a query parameter; the value is sent as its string form. */
    public RxHttp add(String key, Object value) {
        queryParams.add(new String[]{key, String.valueOf(value)});
        return this;
    }

    /** Emits the reply body parsed as {@code type}. */
    public <T> Observable<T> asClass(Class<T> type) {
        return Observable.fromCallable(() -> GSON.fromJson(execute(), type))
                .subscribeOn(Schedulers.io());
    }

    /** Emits the reply body as text. */
    public Observable<String> asString() {
        return Observable.fromCallable(this::execute).subscribeOn(Schedulers.io());
    }

    private String execute() throws IOException {
        String target = ServerSetting.redirect(url);
        HttpUrl parsed = target == null ? null : HttpUrl.parse(target);
        if (parsed == null) {
            throw new IOException("Invalid URL: " + target);
        }
        HttpUrl.Builder builder = parsed.newBuilder();
        for (String[] param : queryParams) {
            builder.addQueryParameter(param[0], param[1]);
        }
        Request request = new Request.Builder().url(builder.build()).get().build();
        try (Response response = CLIENT.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " " + response.message()
                        + " for " + request.url());
            }
            ResponseBody body = response.body();
            return body == null ? "" : body.string();
        }
    }
}
