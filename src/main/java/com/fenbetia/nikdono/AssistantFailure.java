/*
 * Turns failed assistant calls into one IOException subtype that carries a category, a short code,
 * the HTTP status and a retry delay. The parse method builds one from an HTTP error response, and
 * exception wraps any other exception thrown during a call. Both produce a French message for the
 * user; info() exposes the same fields as JSON.
 */
package com.fenbetia.nikdono;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

final class AssistantFailure extends IOException {
    /**
     * kind is a category such as auth, quota, rate, temporary or network; code is a short
     * identifier taken from the server or a fixed one.
     */
    final String kind, code;
    final int status;
    /**
     * Suggested wait before retrying, in milliseconds; 0 when exception() sets no delay.
     */
    final long retryMs;
    AssistantFailure(String kind, String code, int status, long retryMs, String message) {
        // Every message gets the same closing sentence, so the final text is the display text,
        // then the bracketed code and status, then this suffix.
        super(message + " Aucun titre ajouté.");
        this.kind = kind;
        this.code = code;
        this.status = status;
        this.retryMs = retryMs;
    }
    /**
     * If building the object throws, an empty JSON object is returned instead, so callers never
     * get null.
     */
    JSONObject info() {
        try {
            return new JSONObject().put("kind", kind).put("code", code)
                    .put("status", status).put("retryMs", retryMs);
        } catch (Exception ignored) { return new JSONObject(); }
    }

    static AssistantFailure parse(int status, String body, String retryAfter) {
        String code = "", type = "", message = "";
        try {
            JSONObject root = new JSONObject(body);
            JSONObject error = root.optJSONObject("error");
            // The error object may sit at the top level, under "error", or under "response.error";
            // with neither, the root itself is read.
            if (error == null && root.optJSONObject("response") != null) {
                error = root.optJSONObject("response").optJSONObject("error");
            }
            if (error == null) error = root;
            code = error.optString("code");
            // Handles bodies where "error" is a plain string rather than an object.
            if (code.isEmpty() && root.opt("error") instanceof String) code = root.getString("error");
            type = error.optString("type");
            // The message falls back from "message" to "error_description" to "detail". It is
            // lowercased so the phrase checks below ignore case. A body that is not JSON leaves
            // all three strings empty.
            message = error.optString("message",
                    error.optString("error_description", error.optString("detail"))).toLowerCase(Locale.ROOT);
        } catch (Exception ignored) { }

        long retryMs;
        try {
            // Retry-After given in seconds is clamped to between 500 ms and one day: "30" gives
            // 30000, and "0" gives 500.
            retryMs = Math.max(500, Math.min(86_400_000, Long.parseLong(retryAfter) * 1000));
        } catch (Exception numeric) {
            try {
                // If it is not a number, it is read as an RFC 1123 date. The delay is the time
                // until that date, at least 500 ms. A missing or unreadable header gives 750 ms.
                retryMs = Math.max(500, ZonedDateTime.parse(retryAfter,
                        DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli()
                        - System.currentTimeMillis());
            } catch (Exception missing) { retryMs = 750; }
        }

        // Checks run in order and the first match wins. A 429 with code insufficient_quota becomes
        // quota, not rate. A 401 with invalid_grant gets the expired-authorization message, not
        // the generic auth one.
        String all = code + " " + type;
        String kind = "request";
        String display = "Le service refuse le format de cette demande (HTTP " + status
                + "). Vérifie la mise à jour de nikdono puis réessaie.";
        if (all.contains("invalid_grant")) {
            kind = "auth";
            display = "L’autorisation OpenAI a expiré ou a déjà été utilisée. Recommence la connexion ChatGPT depuis l’application.";
        } else if (all.contains("invalid_client")) {
            kind = "auth";
            display = "OpenAI ne reconnaît plus cette connexion. Déconnecte ChatGPT de cet appareil, puis reconnecte-le.";
        } else if (all.contains("subscription_sharing") || all.contains("chatpass_v2")) {
            kind = "plan"; display = "OpenAI refuse l’accès du forfait à cette demande. Code : " + code
                    + ". Vérifie les autorisations et limites de nikdono dans les réglages ChatGPT.";
        } else if (all.contains("context_length") || message.contains("context length")
                || message.contains("too many tokens") || message.contains("maximum context")) {
            kind = "context"; display = "Le contexte dépasse la limite du modèle. Un essai avec moins d’historique est nécessaire.";
        } else if (status == 413 || all.contains("request_too_large")) {
            kind = "payload"; display = "La demande est trop volumineuse. Réduis le nombre de photos si le nouvel essai échoue.";
        } else if (all.matches(".*(insufficient_quota|billing|credit_balance|spend_limit|usage_limit_exceeded).*")) {
            kind = "quota"; display = "La limite du forfait ou les crédits du compte sélectionné sont atteints. Vérifie les limites dans Réglages de l’assistant ; les tentatives sont arrêtées.";
        } else if (status == 401 || status == 403 || all.contains("unauthorized")
                || all.contains("invalid_api_key")) {
            kind = "auth"; display = "La connexion de l’assistant n’est plus autorisée. Reconnecte le compte sélectionné dans Réglages de l’assistant.";
        } else if (status == 404 || all.contains("model_not_found")) {
            kind = "model";
            display = "Le modèle sélectionné n’est plus disponible pour ce compte. Choisis un modèle autorisé dans Réglages de l’assistant.";
        } else if (all.contains("invalid_image") || all.contains("image_parse")
                || message.contains("image")) {
            kind = "image"; display = "Une photo n’a pas pu être lue. Remplace-la par une image JPEG ou PNG plus légère.";
        } else if (status == 429) {
            // A 429 counts as a temporary rate limit only if the code or type names one; otherwise
            // it stays quota_unknown.
            kind = (all.contains("rate_limit") || all.contains("slow_down")) ? "rate" : "quota_unknown";
            // For rate, the delay picks the message: Retry-After "10" gives 10000 ms, which is
            // above 5000, so the user is told to respect the plan's delay.
            display = kind.equals("rate")
                    ? (retryMs > 5000 ? "Le service demande d’attendre avant de réessayer. Respecte le délai indiqué par ton forfait."
                    : "Le service reçoit trop de demandes. Une courte attente est nécessaire.")
                    : "Le service limite cette demande (HTTP 429) sans préciser s’il s’agit d’un quota ou d’une limite temporaire. Vérifie l’utilisation du compte ; aucune répétition automatique.";
        } else if (status == 408 || status == 425 || status >= 500) {
            kind = "temporary";
            display = "Le service est temporairement indisponible (HTTP " + status + "). Réessaie dans quelques instants.";
        }

        // Error codes originate in the server response. Keep the code only if it
        // is a short identifier, otherwise fall back to the HTTP status.
        String safe = code.matches("[A-Za-z0-9_.-]{1,100}") ? code : ("http_" + status);
        return new AssistantFailure(kind, safe, status, retryMs,
                display + " [" + safe + " / HTTP " + status + "]");
    }

    /**
     * An AssistantFailure is returned unchanged. Every other result except the network fallback
     * carries status 0 and retry 0.
     */
    static AssistantFailure exception(Exception error) {
        if (error instanceof AssistantFailure) return (AssistantFailure) error;
        if (error instanceof SSLException) {
            return new AssistantFailure("tls", "secure_connection", 0, 0,
                    "La connexion sécurisée au service a échoué. Vérifie la date du téléphone et sa connexion ; aucune protection n’a été désactivée.");
        }
        // Matches French phrases in the message, such as "reconnecte" or "pas autorisé". Because
        // this runs before the JSONException test, a JSON error whose message contains such a
        // phrase becomes auth.
        String message = error.getMessage() == null ? "" : error.getMessage().toLowerCase(Locale.ROOT);
        if (message.contains("reconnecte") || message.contains("connecte ton")
                || message.contains("pas autorisé")) {
            return new AssistantFailure("auth", "reconnect_required", 0, 0,
                    "La connexion de l’assistant doit être rétablie. Ouvre Réglages de l’assistant pour reconnecter le compte.");
        }
        if (error instanceof JSONException) {
            return new AssistantFailure("response", "invalid_response", 0, 0,
                    "Le service a renvoyé une réponse illisible. Réessaie ; aucune proposition partielle n’a été appliquée.");
        }
        // Anything unmatched counts as an interrupted connection, with a 750 ms retry delay.
        return new AssistantFailure("network", "connection_interrupted", 0, 750,
                "La connexion à l’assistant a été interrompue. Vérifie le réseau si le nouvel essai échoue.");
    }
}
