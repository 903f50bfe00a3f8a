/*
 * Handles a pushed server credential rotation: reads and checks the credential, its ULID id and a
 * grace period from the payload, and asks the persister to store the new credential. An
 * acknowledgement is sent only when persisting returns true; a false return or a runtime exception
 * logs a warning and sends no reply.
 */
package com.galritro.ultitools.utils;

import com.google.gson.JsonObject;
import com.galritro.ultitools.websocket.CloudChannel;
import com.galritro.ultitools.websocket.CloudRequest;
import com.galritro.ultitools.websocket.CloudRequestHandler;

import java.util.Objects;
import java.util.logging.Logger;

/**
 * Handles a credential rotation request: the pushed server credential is
 * persisted first, and the acknowledgement is sent only when that succeeded.
 */
final class CredentialRotationHandler implements CloudRequestHandler {

    private static final Logger LOGGER = Logger.getLogger(CredentialRotationHandler.class.getName());

    private final CredentialPersister persister;

    CredentialRotationHandler(CredentialPersister persister) {
        this.persister = Objects.requireNonNull(persister, "persister");
    }

    @Override
    public void handle(CloudRequest request, CloudChannel channel) {
        PayloadReader reader = new PayloadReader(request.id(), request.payload());
        reader.keys("credential", "credentialId", "graceSeconds");
        String credential = reader.string("credential", 47, 47, ContractPrimitives.SERVER_CREDENTIAL);
        String credentialId = reader.string("credentialId", Ulid.LENGTH, Ulid.LENGTH, ContractPrimitives.ULID);
        // Bounded to 60 through 604800 seconds, one minute to seven days; the value itself is not
        // used here.
        reader.integer("graceSeconds", 60L, 604800L);

        boolean persisted;
        try {
            // A runtime exception from the persister is treated exactly like a false return.
            persisted = persister.persistRotated(credential, credentialId);
        } catch (RuntimeException ex) {
            persisted = false;
        }
        if (!persisted) {
            LOGGER.warning("UltiCloud: could not persist the rotated server credential for rotation "
                    + request.id() + "; the old credential stays in place and no acknowledgement is sent.");
            return;
        }
        // The acknowledgement carries an empty object as its payload.
        channel.reply(request.id(), "credential.rotate.ack", new JsonObject());
    }

    interface CredentialPersister {
        boolean persistRotated(String credential, String credentialId);
    }
}
