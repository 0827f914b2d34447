/*
 * Each SDK request is dispatched by method and path. Sign-in is checked first and needs no token;
 * every other request must carry the token issued by the latest successful login. The token is one
 * static value shared by all callers, so each new login voids the one before. The ids in a path go
 * through file(), which decodes them to a file under the root and rejects any id that leads
 * outside the root or to nothing. id() reverses that mapping, and any I/O, JSON or runtime failure
 * is answered with a 500 error.
 */
package standin;

import com.garrebex.mypocketsdk.common.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the MyPocket storage service (it can't be had here), answering the MyPocket SDK's requests
 * in this process. One account: user standin.mypocket.user (default "user"), password
 * standin.mypocket.password (default "password"). Its files are kept in the local folder
 * standin.mypocket.dir (default $TMPDIR/standin-mypocket), whose top holds the service's two folders,
 * "フォト" (photos) and "ファイル" (files). A file or folder id is its path in that folder (Base64url); the top's
 * is "". Serves sign-in, the folder feed (paged), a file's data or thumbnail, upload (its name URL-encoded in
 * the Slug header) and new folder; other requests are answered "not found".
 */
public class MyPocketService {
    public static final String ERROR_AUTH = "MPRS1274E";
    private static final int[] THUMBNAIL_SIZES = {0, 150, 800, 0, 250, 2048};
    private static volatile String sToken;

    private static File root() {
        File root = new File(System.getProperty("standin.mypocket.dir",
                new File(System.getProperty("java.io.tmpdir"), "standin-mypocket").getPath()));
        new File(root, "フォト").mkdirs();
        new File(root, "ファイル").mkdirs();
        return root;
    }

    public static Response handle(String method, String path, String token, Map<String, String> params,
                                  Map<String, String> headers, JSONObject json, String uploadFilePath) {
        try {
            if (method.equals("POST") && path.equals("/rest/auth/v1/login")) {
                return login(json.optString("username"), json.optString("password"));
            }
            if (token == null || !token.equals(sToken)) {
                return Response.error(401, ERROR_AUTH, "The access token is not valid.");
            }
            Matcher m;
            if (method.equals("GET") && path.equals("/rest/storage/v1/feed")) {
                String folderId = new JSONObject(params.getOrDefault("q", "{}")).optString("searchFolderId");
                return feed(file(folderId), Integer.parseInt(params.get("page")), Integer.parseInt(params.get("showlimit")));
            }
            if (method.equals("POST") && (m = Pattern.compile("/rest/storage/v1/files/([^/]*)/upload").matcher(path)).matches()) {
                String slug = headers.get("Slug");
                return upload(file(m.group(1)), slug == null ? null : URLDecoder.decode(slug, "UTF-8"), uploadFilePath);
            }
            if (method.equals("GET") && (m = Pattern.compile("/rest/storage/v1/files/([^/]*)").matcher(path)).matches()) {
                return getFile(file(m.group(1)), Integer.parseInt(params.getOrDefault("mode", "3")));
            }
            if (method.equals("POST") && (m = Pattern.compile("/rest/storage/v1/folders/([^/]*)").matcher(path)).matches()) {
                return createFolder(file(m.group(1)), json.optString("title"));
            }
            return Response.error(404, "MPRS0404E", "Not found.");
        } catch (IOException | JSONException | RuntimeException e) {
            return Response.error(500, "MPRS0500E", e.toString());
        }
    }

    private static Response login(String username, String password) throws JSONException {
        if (!username.equals(System.getProperty("standin.mypocket.user", "user"))
                || !password.equals(System.getProperty("standin.mypocket.password", "password"))) {
            return Response.error(401, "MPRS0401E", "The user name or the password is wrong.");
        }
        sToken = UUID.randomUUID().toString();
        return Response.json(200, new JSONObject().put("accessToken", sToken));
    }

    private static File file(String id) {
        File file = id.isEmpty() ? root()
                : new File(root(), new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8));
        if (!file.toPath().normalize().startsWith(root().toPath()) || !file.exists()) {
            throw new IllegalArgumentException("no such file or folder: " + id);
        }
        return file;
    }

    private static String id(File file) {
        String relative = root().toPath().relativize(file.toPath()).toString();
        return Base64.getUrlEncoder().withoutPadding().encodeToString(relative.getBytes(StandardCharsets.UTF_8));
    }

    /** One page of the folder; "files" is one object when the folder holds one item, else an array. */
    private static Response feed(File folder, int page, int perPage) throws JSONException {
        File[] files = folder.listFiles();
        if (files == null) {
            return Response.error(404, "MPRS0404E", "Not a folder.");
        }
        Arrays.sort(files);
        JSONArray array = new JSONArray();
        for (int i = (page - 1) * perPage; i >= 0 && i < files.length && i < page * perPage; i++) {
            array.put(new JSONObject().put("fileName", files[i].getName()).put("fileId", id(files[i]))
                    .put("folderKind", files[i].isDirectory() ? "1" : "0"));
        }
        JSONObject body = new JSONObject().put("fileCount", files.length);
        body.put("files", files.length == 1 ? array.opt(0) : array);
        return Response.json(200, body);
    }

    /** Mode 3: the data; 1, 2, 4, 5: a JPEG thumbnail of 150, 800, 250 or 2048 pixels; 0: the attributes. */
    private static Response getFile(File file, int mode) throws IOException, JSONException {
        if (!file.isFile()) {
            return Response.error(404, "MPRS0404E", "Not a file.");
        }
        if (mode == 0) {
            return Response.json(200, new JSONObject().put("fileName", file.getName()).put("fileId", id(file))
                    .put("fileSize", file.length()));
        }
        if (mode < 0 || mode >= THUMBNAIL_SIZES.length || THUMBNAIL_SIZES[mode] == 0) {
            return new Response(200, Files.readAllBytes(file.toPath()));
        }
        BufferedImage image = ImageIO.read(file);
        if (image == null) {
            return Response.error(415, "MPRS0415E", "No thumbnail for this file.");
        }
        double scale = Math.min(1.0, (double) THUMBNAIL_SIZES[mode] / Math.max(image.getWidth(), image.getHeight()));
        int w = Math.max(1, (int) (image.getWidth() * scale));
        int h = Math.max(1, (int) (image.getHeight() * scale));
        BufferedImage thumbnail = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        thumbnail.getGraphics().drawImage(image.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(thumbnail, "jpg", out);
        return new Response(200, out.toByteArray());
    }

    /** A name already in the folder gets " (2)", " (3)", ... before its extension. */
    private static Response upload(File folder, String name, String uploadFilePath) throws IOException, JSONException {
        if (name == null || uploadFilePath == null || !folder.isDirectory()) {
            return Response.error(400, "MPRS0400E", "No file or name.");
        }
        int dot = name.lastIndexOf('.');
        File target = new File(folder, name);
        for (int n = 2; target.exists(); n++) {
            target = new File(folder, dot > 0 ? name.substring(0, dot) + " (" + n + ")" + name.substring(dot) : name + " (" + n + ")");
        }
        Files.copy(new File(uploadFilePath).toPath(), target.toPath());
        return Response.json(201, new JSONObject().put("fileId", id(target)).put("fileName", target.getName()));
    }

    private static Response createFolder(File parent, String title) throws JSONException {
        File folder = new File(parent, title);
        if (title.isEmpty() || folder.exists() || !folder.mkdir()) {
            return Response.error(409, "MPRS0409E", "The folder can't be made.");
        }
        return Response.json(201, new JSONObject().put("folderId", id(folder)).put("title", title));
    }
}
