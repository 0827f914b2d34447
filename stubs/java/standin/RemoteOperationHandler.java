/*
 * handle parses the form body and checks that the path names a component and an operation. Under
 * the JOBS lock it dispatches to answer, whose map is written as flat JSON with HTTP 200, even for
 * failures. JOBS is the only shared state. copy refuses a new job while any is active and names
 * jobs by list position (job-1, job-2, ...). Each status request with a job-token calls advance
 * once, so a two-copy job finishes after four requests: scan to copy, two page steps and a final
 * step. A cancel only sets a flag, and the job then needs two more status requests to pass through
 * canceling to finished. optionLists derives the offered values from the chosen size, type and cut
 * line; options reports them with defaults, and copy rejects values outside them.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the printer's remote-operation interface (a device), served by PrinterServer:
 * HTTP POST /remote_operation/v1/COMPONENT/OPERATION with a form body, answered with JSON, as the
 * copy (component "copy") and repeat copy ("repeat_copy") screens use it. It answers as a copier:
 * its functions and components, the printer and scanner state, the options of a copy (their lists
 * depend on the chosen paper size, media type and cut line, and with default-as-fixed the chosen
 * values stay the defaults), and copy jobs. Each copy job it was asked for is kept in JOBS with its
 * options and printed on standard output. A job's state moves one step per status request:
 * scanning, copying page by page, finished; the printer is processing meanwhile and idle after.
 * Setting standin.printer.error: a printer-state-reasons value (e.g. media-jam-error) that stops the
 * printer; while it is set, jobs wait where they are.
 */
public class RemoteOperationHandler implements HttpHandler {

    /** A copy job the printer was asked for. */
    public static class Job {
        public final String component;
        public final String token;
        /** The request's fields, e.g. "copies" -> "2", "copy-magnification" -> "141". */
        public final Map<String, String> options;
        public String state = "scanning";
        public String result = "none";
        public int printedPages;
        boolean cancelRequested;

        Job(String component, String token, Map<String, String> options) {
            this.component = component;
            this.token = token;
            this.options = options;
        }

        int totalPages() {
            try {
                return Integer.parseInt(options.getOrDefault("copies", "1"));
            } catch (NumberFormatException e) {
                return 1;
            }
        }

        public boolean active() {
            return !state.equals("finished");
        }
    }

    /** Every copy job asked for, oldest first. */
    public static final List<Job> JOBS = Collections.synchronizedList(new ArrayList<Job>());

    static final List<String> DOCUMENT_SIZES = Arrays.asList("iso_a4_210x297mm", "na_letter_8.5x11in",
            "jis_b5_182x257mm", "iso_a5_148x210mm");
    static final List<String> PHOTO_SIZES = Arrays.asList("na_index-4x6_4x6in", "oe_photo-l_3.5x5in",
            "na_5x7_5x7in", "jpn_hagaki_100x148mm");
    static final List<String> PHOTO_TYPES = Arrays.asList("photographic", "photographic-high-gloss",
            "photographic-glossy", "photographic-semi-gloss", "photographic-matte");

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // /remote_operation/v1/<component>/<operation>
        String[] path = exchange.getRequestURI().getPath().split("/");
        Map<String, String> form = parseForm(exchange.getRequestBody());
        Map<String, Object> answer;
        if (path.length != 5) {
            answer = failure("illegal_state");
        } else {
            synchronized (JOBS) {
                answer = answer(path[3], path[4], form);
            }
        }
        byte[] body = toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    Map<String, Object> answer(String component, String operation, Map<String, String> form) {
        boolean copier = component.equals("copy") || component.equals("repeat_copy");
        switch (operation) {
            case "get_functions":
                return success("functions", "printer,scanner,copy,repeat_copy");
            case "get_components":
                return success("components", "");
            case "clear_error":
                return success();
            case "get_status":
                return copier ? jobStatus(form) : deviceStatus(form.get("keys"));
            case "get_options":
                if (copier) {
                    return options(component, form);
                }
                break;
            case "copy":
                if (copier) {
                    return copy(component, form);
                }
                break;
            case "cancel":
            case "document_changed":
                if (copier) {
                    Job job = job(form.get("job-token"));
                    if (job == null) {
                        return failure("unknown_token");
                    }
                    if (!job.active()) {
                        return failure("already_finished");
                    }
                    job.cancelRequested |= operation.equals("cancel");
                    return success();
                }
                break;
        }
        return failure("illegal_state");
    }

    static String printerError() {
        String error = System.getProperty("standin.printer.error", "");
        return error.isEmpty() || error.equals("none") ? null : error;
    }

    static Job activeJob() {
        for (Job job : JOBS) {
            if (job.active()) {
                return job;
            }
        }
        return null;
    }

    static Job job(String token) {
        for (Job job : JOBS) {
            if (job.token.equals(token)) {
                return job;
            }
        }
        return null;
    }

    /** Printer and scanner state, limited to the keys asked for (all when none are named). */
    Map<String, Object> deviceStatus(String keys) {
        Map<String, Object> all = new LinkedHashMap<>();
        String error = printerError();
        boolean busy = activeJob() != null;
        all.put("printer-state", error != null ? "stopped" : busy ? "processing" : "idle");
        all.put("printer-state-reasons", error != null ? error : "none");
        Job job = activeJob();
        all.put("scanner-state", job != null && job.state.equals("scanning") ? "processing" : "idle");
        all.put("scanner-state-reasons", "none");
        List<String> tokens = new ArrayList<>();
        for (Job each : JOBS) {
            if (each.active()) {
                tokens.add(each.token);
            }
        }
        all.put("job-tokens", String.join(",", tokens));
        Map<String, Object> answer = success();
        for (Map.Entry<String, Object> entry : all.entrySet()) {
            if (keys == null || keys.isEmpty() || Arrays.asList(keys.split(",")).contains(entry.getKey())) {
                answer.put(entry.getKey(), entry.getValue());
            }
        }
        return answer;
    }

    /** The job's state after one more step, with the device state. */
    Map<String, Object> jobStatus(Map<String, String> form) {
        String token = form.getOrDefault("job-token", "");
        Job job = null;
        if (!token.isEmpty()) {
            job = job(token);
            if (job == null) {
                return failure("unknown_token");
            }
            advance(job);
        }
        Map<String, Object> answer = deviceStatus(null);
        if (job != null) {
            answer.put("job-state", job.state);
            answer.put("job-result", job.result);
            answer.put("job-print-total-pages", job.totalPages());
            answer.put("job-print-current-pages", job.printedPages);
        }
        String keys = form.get("keys");
        if (keys != null && !keys.isEmpty()) {
            List<String> asked = Arrays.asList(keys.split(","));
            answer.keySet().removeIf(key -> !key.equals("success") && !asked.contains(key));
        }
        return answer;
    }

    static void advance(Job job) {
        if (!job.active()) {
            return;
        }
        if (job.cancelRequested) {
            if (job.state.equals("canceling")) {
                job.state = "finished";
                job.result = "canceled";
            } else {
                job.state = "canceling";
            }
            return;
        }
        if (printerError() != null) {
            return;
        }
        if (job.state.equals("scanning")) {
            job.state = "copying";
        } else if (job.printedPages < job.totalPages()) {
            job.printedPages++;
        } else {
            job.state = "finished";
            job.result = "success";
            System.out.println("stand-in printer: copy job " + job.token + " done, " + job.printedPages + " page(s)");
        }
    }

    /** Starts a copy job when the printer is free and the options are ones it offers. */
    Map<String, Object> copy(String component, Map<String, String> form) {
        if (activeJob() != null) {
            return failure("busy");
        }
        Map<String, List<String>> offered = optionLists(component, form);
        for (Map.Entry<String, List<String>> option : offered.entrySet()) {
            String value = form.get(option.getKey());
            if (value != null && !option.getValue().contains(value)) {
                return failure("illegal_combination");
            }
        }
        try {
            int copies = Integer.parseInt(form.getOrDefault("copies", "1"));
            if (copies < 1 || copies > 99) {
                return failure("illegal_combination");
            }
        } catch (NumberFormatException e) {
            return failure("illegal_combination");
        }
        Map<String, String> options = new LinkedHashMap<>(form);
        options.remove("client-id");
        Job job = new Job(component, "job-" + (JOBS.size() + 1), options);
        JOBS.add(job);
        System.out.println("stand-in printer: " + component + " job " + job.token + " " + options);
        return success("job-token", job.token);
    }

    /**
     * KEY-options and KEY-default for each option of the component. The default is the value the
     * request names when default-as-fixed is true and the value is offered, else the printer's own.
     */
    Map<String, Object> options(String component, Map<String, String> form) {
        Map<String, Object> answer = success();
        boolean fixed = "true".equals(form.get("default-as-fixed"));
        for (Map.Entry<String, List<String>> option : optionLists(component, form).entrySet()) {
            List<String> values = option.getValue();
            String asked = form.get(option.getKey());
            answer.put(option.getKey() + "-options", String.join(",", values));
            answer.put(option.getKey() + "-default", fixed && values.contains(asked) ? asked : values.get(0));
        }
        return answer;
    }

    /** The values the copier offers for each option, the printer's default first. */
    static Map<String, List<String>> optionLists(String component, Map<String, String> form) {
        Map<String, List<String>> lists = new LinkedHashMap<>();
        List<String> sizes = new ArrayList<>(DOCUMENT_SIZES);
        sizes.addAll(PHOTO_SIZES);
        String size = form.getOrDefault("print-media-size", sizes.get(0));
        boolean photoSize = PHOTO_SIZES.contains(size);
        List<String> types = new ArrayList<>(PHOTO_TYPES);
        if (!photoSize) {
            types.add(0, "stationery");
        }
        String type = form.getOrDefault("print-media-type", types.get(0));
        boolean photoType = PHOTO_TYPES.contains(type) || !types.contains(type) && photoSize;
        lists.put("print-media-size", sizes);
        lists.put("print-media-type", types);
        lists.put("print-media-source", photoSize ? Arrays.asList("top", "rear") : Arrays.asList("bottom", "rear"));
        lists.put("print-quality", photoType ? Arrays.asList("high", "normal") : Arrays.asList("normal", "draft", "high"));
        lists.put("color-effects-type", Arrays.asList("color", "monochrome-grayscale"));
        lists.put("scan-content-type", Arrays.asList("mixed", "text", "photographic"));
        lists.put("scan-sides", Collections.singletonList("one-sided"));
        lists.put("print-sides", Collections.singletonList("one-sided"));
        lists.put("scan-media-size", Collections.singletonList("iso_a4_210x297mm"));
        lists.put("print-sheet-collate", Arrays.asList("collated", "uncollated"));
        if (component.equals("repeat_copy")) {
            lists.put("layout", Arrays.asList("2-repeat", "4-repeat", "auto-repeat"));
            lists.put("x-remove-background", Arrays.asList("off", "on"));
            List<String> cutLine = Arrays.asList("off", "on");
            lists.put("x-cut-line", cutLine);
            boolean withCutLine = "on".equals(form.get("x-cut-line"));
            lists.put("x-cut-line-style", withCutLine ? Arrays.asList("dot", "continuous") : Collections.singletonList("-"));
            lists.put("x-cut-line-weight", withCutLine ? Arrays.asList("thin", "medium", "thick") : Collections.singletonList("-"));
        } else {
            lists.put("layout", Arrays.asList("standard", "borderless", "2-up", "2-up-book", "mirror"));
        }
        return lists;
    }

    static Map<String, Object> success(Object... keysAndValues) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", true);
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            answer.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return answer;
    }

    static Map<String, Object> failure(String reason) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", false);
        answer.put("reason", reason);
        return answer;
    }

    static Map<String, String> parseForm(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : bytes.toString(StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static String toJson(Map<String, Object> map) {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (json.length() > 1) {
                json.append(',');
            }
            json.append(quote(entry.getKey())).append(':');
            Object value = entry.getValue();
            json.append(value instanceof String ? quote((String) value) : String.valueOf(value));
        }
        return json.append('}').toString();
    }

    static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
