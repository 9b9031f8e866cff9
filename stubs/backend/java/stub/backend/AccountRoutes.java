/*
 * Stand-in for the PantryGo app's backend: an in-memory server for tests and local runs.
 * Account routes: sign-up, e-mailed codes, login, profile and photo, staff, store branding,
 * staff access rules, store verification, server time, the event stream and the address check.
 */
package stub.backend;

import static stub.backend.BackendStub.ADMIN;
import static stub.backend.BackendStub.AUTH;
import static stub.backend.BackendStub.CHANGES;
import static stub.backend.BackendStub.CLERK;
import static stub.backend.BackendStub.STOCKROOM;
import static stub.backend.BackendStub.fail;
import static stub.backend.BackendStub.ok;
import static stub.backend.BackendStub.orNull;
import static stub.backend.BackendStub.str;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountRoutes {

    static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final Pattern COLOR = Pattern.compile("^#[0-9a-fA-F]{6}$");
    private static final Pattern HHMM = Pattern.compile("^([01]\\d|2[0-3]):[0-5]\\d$");
    private static final String OWNER_ONLY = "Only the store owner can do this.";

    private final BackendStub b;

    AccountRoutes(BackendStub backend) {
        this.b = backend;
    }

    void register() {
        b.route("POST", "/api/auth/signup", 0, this::signup);
        b.route("POST", "/api/auth/login", 0, this::login);
        b.route("POST", "/api/otp/request", 0, this::requestOtp);
        b.route("POST", "/api/otp/verify", 0, this::verifyOtp);
        b.route("POST", "/api/auth/reset-password", 0, this::resetPassword);
        b.route("GET", "/api/auth/me", AUTH, this::me);
        b.route("POST", "/api/auth/profile", AUTH | CHANGES, this::profile);
        b.route("PUT", "/api/auth/profile-photo", AUTH, this::uploadPhoto);
        b.route("GET", "/api/auth/profile-photo", AUTH, this::photo);
        b.route("GET", "/api/auth/staff", BackendStub.VERIFIED, this::staff);
        b.route("POST", "/api/auth/staff", BackendStub.VERIFIED | CHANGES, this::addStaff);
        b.route("DELETE", "/api/auth/staff/{id}", BackendStub.VERIFIED | CHANGES, this::removeStaff);

        b.route("GET", "/api/customization", AUTH, r -> customization(r.store));
        b.route("PUT", "/api/customization", AUTH | CHANGES, this::saveCustomization);
        b.route("PUT", "/api/customization/logo", AUTH | CHANGES, this::uploadLogo);
        b.route("DELETE", "/api/customization/logo", AUTH | CHANGES, this::removeLogo);
        b.route("GET", "/api/customization/logo", AUTH, this::logo);
        b.route("POST", "/api/customization/setup-done", AUTH | CHANGES, this::setupDone);

        b.route("GET", "/api/store-access", BackendStub.VERIFIED, this::access);
        b.route("PUT", "/api/store-access", BackendStub.VERIFIED | CHANGES, this::saveAccess);

        b.route("GET", "/api/verification", AUTH, r -> verification(r));
        b.route("POST", "/api/verification/documents", AUTH | CHANGES, this::uploadDocument);
        b.route("POST", "/api/verification/submit", AUTH | CHANGES, this::submitVerification);

        b.route("GET", "/api/time", AUTH, r -> ok().put("today", b.today().toString()));
        b.route("GET", "/api/events", AUTH, b::events);
        b.route("GET", "/api/connection-address", 0, r -> ok().put("address", r.ip));
    }

    // ── Sign-up, codes, login ────────────────────────────────────────────────

    private Object signup(BackendStub.Req r) throws Exception {
        JSONObject body = r.body();
        String email = str(body, "email");
        String username = str(body, "username");
        String password = body.optString("password", "");
        if (email == null || !EMAIL.matcher(email).matches()) throw fail(400, "Please enter a valid email address.");
        if (username == null || username.length() < 3) throw fail(400, "Username must be at least 3 characters.");
        checkPassword(password);
        Store.User existing = b.findUser(email);
        if (existing != null && existing.emailVerified) throw fail(409, "An account with this email already exists.");
        Store.User sameName = b.findUser(username);
        if (sameName != null && sameName != existing) throw fail(409, "That username is taken.");
        Store.User user = existing;
        if (user == null) {
            Store store = b.newStore();
            user = new Store.User(b.nextId(), store.id);
            store.ownerId = user.id;
            user.role = ADMIN;
            b.users.put(user.id, user);
        }
        user.email = email;
        user.username = username;
        user.passwordHash = BackendStub.hash(password);
        b.sendOtp(user);
        return ok().put("message", "We sent a 6-digit code to " + email + ".");
    }

    private Object login(BackendStub.Req r) throws Exception {
        JSONObject body = r.body();
        Store.User user = b.findUser(str(body, "identifier"));
        if (user == null || !user.passwordHash.equals(BackendStub.hash(body.optString("password", "")))) {
            throw fail(401, "Incorrect email/username or password.");
        }
        Store store = b.stores.get(user.storeId);
        b.checkAccess(user, store, r.ip);
        if (!user.emailVerified) {
            b.sendOtp(user);
            throw fail(403, "EMAIL_NOT_VERIFIED", "Please verify your email first. We sent a new code to "
                    + user.email + ".");
        }
        return ok().put("token", b.newSession(user)).put("storeName", orNull(store.name)).put("role", user.role);
    }

    private Object requestOtp(BackendStub.Req r) throws Exception {
        Store.User user = b.findUser(str(r.body(), "email"));
        if (user == null) throw fail(404, "We couldn't find an account with that email, phone or username.");
        b.sendOtp(user);
        return ok().put("message", "We sent a 6-digit code to your email.");
    }

    private Store.User checkCode(JSONObject body) {
        Store.User user = b.findUser(str(body, "email"));
        String code = str(body, "code");
        if (user == null || user.otp == null || code == null || !user.otp.equals(code)) {
            throw fail(400, "That code isn't right. Check your email and try again.");
        }
        if (b.instant().isAfter(user.otpExpires)) throw fail(400, "That code has expired. Request a new one.");
        user.otp = null;
        return user;
    }

    private Object verifyOtp(BackendStub.Req r) throws Exception {
        Store.User user = checkCode(r.body());
        if (user.suspended) throw fail(403, "ACCOUNT_SUSPENDED", user.suspendMessage);
        user.emailVerified = true;
        Store store = b.stores.get(user.storeId);
        return ok().put("token", b.newSession(user)).put("storeName", orNull(store.name));
    }

    private Object resetPassword(BackendStub.Req r) throws Exception {
        JSONObject body = r.body();
        String password = body.optString("newPassword", "");
        checkPassword(password);
        Store.User user = checkCode(body);
        user.passwordHash = BackendStub.hash(password);
        user.emailVerified = true;
        return ok().put("message", "Your password was changed.");
    }

    private static void checkPassword(String password) {
        if (password.length() < 6 || !password.matches(".*\\d.*")) {
            throw fail(400, "Password must be at least 6 characters and include a number.");
        }
    }

    // ── Profile ──────────────────────────────────────────────────────────────

    private Object me(BackendStub.Req r) throws Exception {
        Store s = r.store;
        return ok().put("storeId", s.code).put("storeName", orNull(s.name))
                .put("email", r.user.email).put("username", r.user.username)
                .put("firstName", orNull(r.user.firstName)).put("lastName", orNull(r.user.lastName))
                .put("contactNumber", orNull(r.user.contactNumber)).put("gender", orNull(r.user.gender))
                .put("role", r.user.role).put("address", orNull(s.address)).put("phone", orNull(s.phone))
                .put("hours", orNull(s.hours)).put("tin", orNull(s.tin));
    }

    private Object profile(BackendStub.Req r) throws Exception {
        JSONObject body = r.body();
        boolean storeFields = body.has("storeName") || body.has("address") || body.has("phone") || body.has("hours");
        if (storeFields) r.requireRole("Only the store owner can change the store details.", ADMIN);
        if (body.has("storeName")) {
            String name = str(body, "storeName");
            if (name == null) throw fail(400, "Please enter your store name.");
            r.store.name = name;
        }
        if (body.has("phone")) {
            String phone = body.optString("phone", "").trim();
            if (!phone.isEmpty() && !phone.matches("09\\d{9}")) {
                throw fail(400, "Enter the phone number as 09xxxxxxxxx.");
            }
            r.store.phone = phone.isEmpty() ? null : phone;
        }
        if (body.has("address")) r.store.address = str(body, "address");
        if (body.has("hours")) r.store.hours = str(body, "hours");
        if (body.has("firstName")) r.user.firstName = str(body, "firstName");
        if (body.has("lastName")) r.user.lastName = str(body, "lastName");
        if (body.has("contactNumber")) r.user.contactNumber = str(body, "contactNumber");
        if (body.has("gender")) r.user.gender = str(body, "gender");
        return ok();
    }

    private Object uploadPhoto(BackendStub.Req r) {
        byte[] data = BackendStub.decodeBase64(str(r.body(), "photo"));
        if (data.length == 0) throw fail(400, "Couldn't save the photo");
        r.user.photo = data;
        r.user.photoMime = r.body().optString("mimeType", "image/jpeg");
        return ok();
    }

    private Object photo(BackendStub.Req r) {
        if (r.user.photo == null) throw fail(404, "No photo");
        return new BackendStub.Binary(r.user.photoMime, r.user.photo);
    }

    // ── Staff ────────────────────────────────────────────────────────────────

    private Object staff(BackendStub.Req r) throws Exception {
        r.requireRole(OWNER_ONLY, ADMIN);
        JSONArray list = new JSONArray();
        for (Store.User u : b.users.values()) {
            if (u.storeId != r.store.id) continue;
            list.put(new JSONObject().put("id", u.id).put("username", u.username).put("email", u.email)
                    .put("role", u.role).put("isYou", u == r.user));
        }
        return ok().put("staff", list);
    }

    private Object addStaff(BackendStub.Req r) throws Exception {
        r.requireRole(OWNER_ONLY, ADMIN);
        JSONObject body = r.body();
        String role = str(body, "role");
        String username = str(body, "username");
        String email = str(body, "email");
        String password = body.optString("password", "");
        if (!CLERK.equals(role) && !STOCKROOM.equals(role)) throw fail(400, "Choose Clerk or Stockroom.");
        if (username == null || username.length() < 3) throw fail(400, "Username must be at least 3 characters.");
        if (email == null || !EMAIL.matcher(email).matches()) throw fail(400, "Please enter a valid email address.");
        checkPassword(password);
        if (b.findUser(email) != null) throw fail(409, "An account with this email already exists.");
        if (b.findUser(username) != null) throw fail(409, "That username is taken.");
        Store.User user = new Store.User(b.nextId(), r.store.id);
        user.email = email;
        user.username = username;
        user.role = role;
        user.passwordHash = BackendStub.hash(password);
        user.emailVerified = true;
        b.users.put(user.id, user);
        BackendStub.log("staff " + username + " (" + role + ") added to " + r.store.code);
        return ok().put("message", username + " was added.");
    }

    private Object removeStaff(BackendStub.Req r) throws Exception {
        r.requireRole(OWNER_ONLY, ADMIN);
        Store.User user = b.users.get(r.id());
        if (user == null || user.storeId != r.store.id) throw fail(404, "That account wasn't found.");
        if (user == r.user || user.id == r.store.ownerId) throw fail(400, "You can't remove the store owner.");
        b.users.remove(user.id);
        b.endSessions(user);
        return ok().put("message", user.username + " was removed.");
    }

    // ── Customization ────────────────────────────────────────────────────────

    private Object customization(Store s) throws Exception {
        JSONObject c = new JSONObject()
                .put("primaryColor", s.primaryColor)
                .put("accentColor", s.accentColor)
                .put("hasLogo", s.logo != null)
                .put("version", s.version)
                .put("pricing", new JSONObject().put("defaultMarkupPercent", s.markupPercent))
                .put("categories", s.categoriesJson());
        return ok().put("customization", c);
    }

    private Object saveCustomization(BackendStub.Req r) throws Exception {
        r.requireRole(OWNER_ONLY, ADMIN);
        JSONObject body = r.body();
        Store s = r.store;
        String primary = str(body, "primaryColor");
        String accent = str(body, "accentColor");
        if (primary != null && !COLOR.matcher(primary).matches()) throw fail(400, "Colors must look like #1a2b3c.");
        if (accent != null && !COLOR.matcher(accent).matches()) throw fail(400, "Colors must look like #1a2b3c.");
        JSONObject pricing = body.optJSONObject("pricing");
        if (pricing != null && pricing.has("defaultMarkupPercent")) {
            double markup = pricing.optDouble("defaultMarkupPercent", -1);
            if (!(markup >= 0 && markup <= 1000)) throw fail(400, "Markup must be between 0 and 1000%.");
            s.markupPercent = markup;
        }
        JSONArray categories = body.optJSONArray("categories");
        if (categories != null) {
            java.util.List<Store.Category> list = new java.util.ArrayList<>();
            java.util.Set<String> seen = new java.util.HashSet<>();
            for (int i = 0; i < categories.length(); i++) {
                JSONObject c = categories.optJSONObject(i);
                String name = c == null ? null : str(c, "name");
                if (name == null) throw fail(400, "Every category needs a name.");
                if (!seen.add(name.toLowerCase())) throw fail(400, "\"" + name + "\" is listed twice.");
                String color = c.optString("color", "#5C6670");
                if (!COLOR.matcher(color).matches()) color = "#5C6670";
                list.add(new Store.Category(name, color, c.optBoolean("builtIn", false),
                        c.optString("icon", "ti-bowl-spoon")));
            }
            s.categories.clear();
            s.categories.addAll(list);
        }
        if (primary != null) s.primaryColor = primary;
        if (accent != null) s.accentColor = accent;
        return customization(s);
    }

    private Object uploadLogo(BackendStub.Req r) throws Exception {
        r.requireRole(OWNER_ONLY, ADMIN);
        byte[] data = BackendStub.decodeBase64(str(r.body(), "image"));
        if (data.length == 0) throw fail(400, "Couldn't read the logo.");
        r.store.logo = data;
        r.store.logoMime = r.body().optString("mimeType", "image/png");
        r.store.version++;
        return customization(r.store);
    }

    private Object removeLogo(BackendStub.Req r) throws Exception {
        r.requireRole(OWNER_ONLY, ADMIN);
        r.store.logo = null;
        r.store.version++;
        return customization(r.store);
    }

    private Object logo(BackendStub.Req r) {
        if (r.store.logo == null) throw fail(404, "No logo");
        return new BackendStub.Binary(r.store.logoMime, r.store.logo);
    }

    private Object setupDone(BackendStub.Req r) throws Exception {
        r.requireRole(OWNER_ONLY, ADMIN);
        r.store.customizationPending = false;
        return customization(r.store);
    }

    // ── Staff access ─────────────────────────────────────────────────────────

    private JSONObject accessJson(BackendStub.Req r) throws Exception {
        Store s = r.store;
        boolean onSaved = s.allowedIp != null && (r.ip.equals(s.allowedIp) || r.ip.equals(s.allowedIpAlt));
        JSONObject a = new JSONObject().put("networkOnly", s.networkOnly).put("hoursOnly", s.hoursOnly)
                .put("hoursStart", s.hoursStart).put("hoursEnd", s.hoursEnd)
                .put("allowedIp", orNull(s.allowedIp)).put("allowedIpAlt", orNull(s.allowedIpAlt))
                .put("yourIp", r.ip).put("onSavedConnection", onSaved);
        return ok().put("access", a);
    }

    private Object access(BackendStub.Req r) throws Exception {
        r.requireRole(OWNER_ONLY, ADMIN);
        return accessJson(r);
    }

    private Object saveAccess(BackendStub.Req r) throws Exception {
        r.requireRole(OWNER_ONLY, ADMIN);
        JSONObject body = r.body();
        Store s = r.store;
        String start = body.optString("hoursStart", s.hoursStart);
        String end = body.optString("hoursEnd", s.hoursEnd);
        if (!HHMM.matcher(start).matches() || !HHMM.matcher(end).matches()) throw fail(400, "Hours must be HH:mm.");
        if (start.equals(end)) throw fail(400, "Start and end times must differ.");
        boolean networkOnly = body.optBoolean("networkOnly", s.networkOnly);
        if (body.optBoolean("useThisConnection", false)) {
            s.allowedIp = r.ip;
            String other = str(body, "otherAddress");
            s.allowedIpAlt = other != null && !other.equals(r.ip) ? other : null;
            networkOnly = true;
        }
        if (networkOnly && s.allowedIp == null) {
            throw fail(400, "Press Use This Connection at the store first.");
        }
        s.networkOnly = networkOnly;
        s.hoursOnly = body.optBoolean("hoursOnly", s.hoursOnly);
        s.hoursStart = start;
        s.hoursEnd = end;
        return accessJson(r);
    }

    // ── Verification ─────────────────────────────────────────────────────────

    private JSONObject verification(BackendStub.Req r) throws Exception {
        Store s = r.store;
        JSONArray docs = new JSONArray();
        for (java.util.Map.Entry<String, String> d : s.documents.entrySet()) {
            docs.put(new JSONObject().put("doc_type", d.getKey()).put("file_name", d.getValue()));
        }
        JSONObject data = new JSONObject().put("status", s.verStatus).put("reason", orNull(s.verReason))
                .put("tin", orNull(s.tin)).put("businessName", orNull(s.businessName))
                .put("submittedAt", orNull(s.submittedAt))
                .put("customizationPending", s.customizationPending).put("documents", docs);
        return ok().put("isOwner", r.user.id == s.ownerId).put("data", data);
    }

    private void checkEditable(BackendStub.Req r) {
        if (r.user.id != r.store.ownerId) throw fail(403, "Only the store owner can upload the documents.");
        if (!"unsubmitted".equals(r.store.verStatus) && !"rejected".equals(r.store.verStatus)) {
            throw fail(400, "Your documents are already " + r.store.verStatus + ".");
        }
    }

    private Object uploadDocument(BackendStub.Req r) throws Exception {
        checkEditable(r);
        JSONObject body = r.body();
        String type = str(body, "docType");
        String fileName = str(body, "fileName");
        String mime = body.optString("mimeType", "");
        if (!"DTI".equals(type) && !"BIR".equals(type) && !"BP".equals(type)) throw fail(400, "Unknown document type.");
        if (!mime.equals("image/jpeg") && !mime.equals("image/png") && !mime.equals("application/pdf")) {
            throw fail(400, "Upload a JPEG photo or a PDF.");
        }
        byte[] data = BackendStub.decodeBase64(str(body, "data"));
        if (data.length == 0) throw fail(400, "The file is empty.");
        if (data.length > 3 * 1024 * 1024 + 512 * 1024) throw fail(413, "The file is too large (3.5 MB at most).");
        r.store.documents.put(type, fileName == null ? type : fileName);
        return verification(r);
    }

    private Object submitVerification(BackendStub.Req r) throws Exception {
        checkEditable(r);
        JSONObject body = r.body();
        String tin = str(body, "tin");
        String businessName = str(body, "businessName");
        int digits = tin == null ? 0 : tin.replaceAll("[^0-9]", "").length();
        if (digits != 9 && (digits < 12 || digits > 14)) throw fail(400, "Enter a valid TIN (9 or 12 to 14 digits).");
        if (businessName == null) throw fail(400, "Enter the registered business name.");
        for (String type : new String[]{"DTI", "BIR", "BP"}) {
            if (!r.store.documents.containsKey(type)) throw fail(400, "Upload your " + type + " document first.");
        }
        Store s = r.store;
        s.tin = tin;
        s.businessName = businessName;
        s.verStatus = "pending";
        s.verReason = null;
        s.submittedAt = BackendStub.stamp(b.now());
        BackendStub.log("store " + s.code + " submitted verification (" + businessName + ", TIN " + tin + ")");
        return verification(r).put("message", "Your documents were sent for review.");
    }
}
