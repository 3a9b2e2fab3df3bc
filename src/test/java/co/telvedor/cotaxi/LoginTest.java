package co.telvedor.cotaxi;

import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LoginTest extends AppTestBase {

    @Test
    public void facebookLoginCopiesTheProfileAndLinksTheInstallation() throws Exception {
        JSONObject profile = profile("Ioana", "Marin");
        ParseUser user = logIn(profile);

        ParseObject saved = ParseQuery.getQuery("_User").get(user.getObjectId());
        assertEquals("Ioana", saved.getString("first_name"));
        assertEquals("Marin", saved.getString("last_name"));
        assertEquals(profile.getString("email"), saved.getString("email"));
        assertEquals("female", saved.getString("gender"));
        assertEquals(profile.getString("id"), saved.getJSONArray("Facebook_JSON").getJSONObject(0).getString("id"));
        waitUntil("the installation linked to the user", () -> {
            String id = ParseInstallation.getCurrentInstallation().getObjectId();
            return id != null && user.getObjectId().equals(
                    masterGet("_Installation", id).getJSONObject("User").getString("objectId"));
        });
    }
}
