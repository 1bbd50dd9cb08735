/*
 * Stand-in for the Domino HTTP task's part of a request before the web application sees it:
 * HTTP Basic sign-in against the Person documents of names.nsf (login by FullName, ShortName or
 * InternetAddress, password HTTPPassword); a signed-in request's remote user is the person's
 * canonical FullName (also dominostub.data.RequestUser while the request runs). A request without credentials goes on with the remote user "Anonymous"; wrong credentials are
 * refused with 401, and any 401 answer carries the Basic challenge.
 */
package dominostub.server;

import dominostub.data.Note;
import dominostub.data.RequestUser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;

import javax.security.auth.Subject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import lotus.domino.NotesException;

import org.eclipse.jetty.security.DefaultUserIdentity;
import org.eclipse.jetty.security.UserAuthentication;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.HandlerWrapper;

final class SignInHandler extends HandlerWrapper {
    private final String challenge;

    SignInHandler(String realm) {
        this.challenge = "Basic realm=\"" + realm + "\"";
    }

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        String auth = request.getHeader("Authorization");
        // Without credentials the remote user is "Anonymous", as Domino's.
        String user = "Anonymous";
        if ((null != auth) && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            String fullName = null;
            try {
                String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
                int colon = pair.indexOf(':');
                if (colon > 0) {
                    fullName = signIn(pair.substring(0, colon), pair.substring(colon + 1));
                }
            } catch (IllegalArgumentException | NotesException e) {
                fullName = null;
            }
            if (null == fullName) {
                response.setHeader("WWW-Authenticate", challenge);
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                baseRequest.setHandled(true);
                return;
            }
            user = fullName;
            RequestUser.set(user);
        }
        final String name = user;
        Principal principal = new Principal() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public String toString() {
                return name;
            }
        };
        Subject subject = new Subject();
        subject.getPrincipals().add(principal);
        baseRequest.setAuthentication(new UserAuthentication("BASIC", new DefaultUserIdentity(subject, principal, new String[0])));
        try {
            super.handle(target, baseRequest, request, new Challenging(response));
        } finally {
            RequestUser.clear();
        }
    }

    /** The person's canonical FullName when the password is theirs, else null. */
    private static String signIn(String login, String password) throws NotesException {
        DirectoryLookup directory = new DirectoryLookup();
        Note person = directory.findPerson(login);
        if ((null == person) || !password.equals(person.text("HTTPPassword"))) {
            return null;
        }
        return directory.canonical(person.text("FullName"));
    }

    /** Adds the Basic challenge to a 401 answer that has none. */
    private final class Challenging extends HttpServletResponseWrapper {
        Challenging(HttpServletResponse response) {
            super(response);
        }

        private void challengeIf(int sc) {
            if ((HttpServletResponse.SC_UNAUTHORIZED == sc) && !containsHeader("WWW-Authenticate")) {
                setHeader("WWW-Authenticate", challenge);
            }
        }

        @Override
        public void setStatus(int sc) {
            challengeIf(sc);
            super.setStatus(sc);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void setStatus(int sc, String sm) {
            challengeIf(sc);
            super.setStatus(sc, sm);
        }

        @Override
        public void sendError(int sc) throws IOException {
            challengeIf(sc);
            super.sendError(sc);
        }

        @Override
        public void sendError(int sc, String msg) throws IOException {
            challengeIf(sc);
            super.sendError(sc, msg);
        }
    }
}
