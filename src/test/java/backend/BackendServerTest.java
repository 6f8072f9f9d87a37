package backend;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Calls the backend stand-in over HTTP the way the app does; expectations follow backend-data.json. */
public class BackendServerTest {

    private static final String BASE = "http://127.0.0.1:18080/api/";

    @Before
    public void startServer() {
        BackendServer.start();
    }

    @After
    public void stopServer() {
        BackendServer.stop();
    }

    @Test
    public void searchMatchesEveryKeywordInTitleDescriptionIngredientsAndCategories() throws IOException {
        assertEquals(List.of(101, 103, 108), search("{\"kw\":\"Käse\"}"));
        assertEquals(List.of(101), search("{\"kw\":\"KASE spätzle\"}"));
        assertEquals(List.of(102, 106), search("{\"kw\":\"suppe\"}"));
        assertEquals(List.of(101, 103, 106, 108), search("{\"kw\":\"vegetarisch\"}"));
        assertEquals(List.of(), search("{\"kw\":\"kaviar\"}"));
    }

    @Test
    public void searchAppliesEachCriterion() throws IOException {
        assertEquals(List.of(103, 107), search("{\"du\":30,\"kw\":\"\"}"));
        assertEquals(List.of(109, 105), search("{\"di\":3,\"kw\":\"\"}"));
        assertEquals(List.of(104, 107, 106), search("{\"k\":400,\"kw\":\"\"}"));
        assertEquals(List.of(104, 101, 109), search("{\"kw\":\"\",\"r\":9}"));
        assertEquals(List.of(102, 106), search("{\"kw\":\"\",\"rc\":[3]}"));
        assertEquals(List.of(104, 109, 107), search("{\"kw\":\"\",\"rc\":[4,5]}"));
        assertEquals(List.of(103, 106), search("{\"di\":1,\"kw\":\"\",\"rc\":[2]}"));
        assertEquals(List.of(102), search("{\"du\":45,\"kw\":\"suppe\"}"));
    }

    @Test
    public void ratingChangesTheAverage() throws IOException {
        assertEquals(List.of(101, 103, 106), search("{\"kw\":\"\",\"r\":6,\"rc\":[2]}"));

        // 108 starts at 4 from 3 votes: (12 + 10) / 4 = 5.5, rounded to 6
        assertEquals(Map.of("r", 6L, "ar", 4L, "s", 6004L), rate(108, 10, "vendor-a"));
        assertEquals(List.of(101, 103, 106, 108), search("{\"kw\":\"\",\"r\":6,\"rc\":[2]}"));
        assertEquals(Map.of("id", 108L, "r", 6L, "ar", 4L, "s", 6004L), minor(108));

        // the same vendor voting again replaces its vote: (12 + 2) / 4 = 3.5, rounded to 4
        assertEquals(Map.of("r", 4L, "ar", 4L, "s", 4004L), rate(108, 2, "vendor-a"));
        assertEquals(Map.of("r", 5L, "ar", 5L, "s", 5005L), rate(108, 10, "vendor-b"));
        assertEquals(400, post("rate", "data=" + encode("{\"id\":108,\"r\":0,\"v\":\"vendor-c\"}")).status);
        assertEquals(Map.of("id", 108L, "r", 5L, "ar", 5L, "s", 5005L), minor(108));
    }

    // ---------------------------------------------------------------- HTTP as the app sends it

    private static List<Integer> search(String filterJson) throws IOException {
        // RecipeFilter: uriJoin(data_url_base, data_uri_search) + "?data=" + the encoded filter
        Response response = call("GET", BASE + "search?data=" + encode(filterJson), null);
        assertEquals(200, response.status);
        List<Integer> ids = new ArrayList<>();
        for (Object id : (List<?>) BackendServer.Json.parse(response.body)) ids.add(((Number) id).intValue());
        return ids;
    }

    private static Map<?, ?> rate(int recipeId, int rating, String vendor) throws IOException {
        Response response = post("rate", "data=" + encode("{\"id\":" + recipeId + ",\"r\":" + rating + ",\"v\":\"" + vendor + "\"}"));
        assertEquals(200, response.status);
        return (Map<?, ?>) BackendServer.Json.parse(response.body);
    }

    private static Map<?, ?> minor(int recipeId) throws IOException {
        Map<?, ?> minor = (Map<?, ?>) BackendServer.Json.parse(call("GET", BASE + "minor", null).body);
        for (Object entry : (List<?>) minor.get("r"))
            if (((Number) ((Map<?, ?>) entry).get("id")).intValue() == recipeId) return (Map<?, ?>) entry;
        throw new AssertionError("recipe " + recipeId + " missing from minor data");
    }

    private static Response post(String uri, String form) throws IOException {
        return call("POST", BASE + uri, form);
    }

    /** Percent-encoding as android.net.Uri does it (space as %20). */
    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static Response call(String method, String url, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new Response(status, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    private record Response(int status, String body) { }
}
