/*
 * Builds a guild with a second member and prints its member count. Then issues an access and
 * refresh token pair for one user and prints the user id decoded from the access token, along with
 * whether that token validates.
 */
import com.mivetix.core.authservice.TokenHandler;
import com.mivetix.core.authservice.TokenPair;
import com.mivetix.core.social.guilds.GuildManager;
import com.mivetix.core.social.guilds.GuildRecord;
import com.mivetix.core.social.guilds.GuildStore;
import com.mivetix.core.social.guilds.GuildVisibility;

public class Example {
    public static void main(String[] args) {
        GuildManager guilds = new GuildManager(new GuildStore());
        GuildRecord guild = guilds.createGuild("Knights", "PvP guild", "uuid-olive", "Olive", GuildVisibility.PUBLIC);
        guilds.addMember(guild.id(), "uuid-pat", "Pat");
        System.out.println(guild.name() + " has " + guilds.memberCount(guild.id()) + " members");

        TokenHandler tokens = new TokenHandler();
        TokenPair pair = tokens.generateTokenPair("olive");
        System.out.println("token of " + tokens.decodeToken(pair.accessToken()).userId()
                + " valid: " + tokens.validateAccessToken(pair.accessToken()));
    }
}
