/*
 * Encodes and decodes the system authentication store's content: a list of principals, the
 * anonymous connection action as a byte ordinal, the anonymous session roles, then a map from
 * property names to validations. Each validation is written as a tag byte followed by its data,
 * and the reader chooses the validation class from that tag. Field order in write and
 * readUnchecked must match. A principal's locking principal uses the optional-string helpers of
 * the security configuration serialiser.
 */
package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.AnonymousConnectionAction;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.SessionPropertyValidation;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.SystemAuthenticationConfiguration;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.SystemPrincipal;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of a {@link SystemAuthenticationConfiguration}: the principals (each a name,
 * assigned roles and locking principal, if any), the anonymous connection action, the roles of
 * anonymous sessions, then the trusted client proposed properties, each a name and a validation
 * (0 and the allowed values, or 1 and a regular expression).
 */
@Immutable
@CommandSerialiser(spec = "system-authentication-configuration", valueType = SystemAuthenticationConfiguration.class)
public final class SystemAuthenticationConfigurationSerialiser
    extends AbstractSerialiser<SystemAuthenticationConfiguration> {

    @Override
    public void write(OutputStream out, SystemAuthenticationConfiguration value) throws IOException {
        // The value must be a SystemAuthenticationConfigurationImpl whose principals are
        // SystemPrincipalImpl instances; the casts reject anything else with a ClassCastException.
        final SystemAuthenticationConfigurationImpl configuration = (SystemAuthenticationConfigurationImpl) value;
        EncodedDataCodec.writeCollection(out, (o, p) -> {
            final SystemPrincipalImpl principal = (SystemPrincipalImpl) p;
            EncodedDataCodec.writeString(o, principal.getName());
            EncodedDataCodec.writeStrings(o, principal.getAssignedRoles());
            SecurityConfigurationSerialiser.writeOptional(o, principal.getLockingPrincipal());
        }, configuration.getPrincipals());
        // The action is written as its enum ordinal in one byte and read back by indexing
        // values(), so both ends need the constants in the same order.
        EncodedDataCodec.writeByte(out, (byte) configuration.getAnonymousAction().ordinal());
        EncodedDataCodec.writeStrings(out, configuration.getRolesForAnonymousSessions());
        EncodedDataCodec.writeMap(out, EncodedDataCodec::writeString, (o, validation) -> {
            // Tag 0 marks a set of allowed values; every other validation is cast to the regular
            // expression type and tagged 1, so any other kind fails with a ClassCastException
            // here.
            if (validation instanceof ValuesSessionPropertyValidationImpl) {
                EncodedDataCodec.writeByte(o, (byte) 0);
                EncodedDataCodec.writeStrings(o, ((ValuesSessionPropertyValidationImpl) validation).getValues());
            }
            else {
                EncodedDataCodec.writeByte(o, (byte) 1);
                EncodedDataCodec.writeString(o, ((MatchesSessionPropertyValidationImpl) validation).getRegex());
            }
        }, configuration.getTrustedClientProposedProperties());
    }

    @Override
    protected SystemAuthenticationConfiguration readUnchecked(InputStream in) throws IOException {
        // readList keeps principals in stream order; each principal's roles become a HashSet,
        // which collapses repeats.
        final List<SystemPrincipal> principals = EncodedDataCodec.readList(in, i -> new SystemPrincipalImpl(
            EncodedDataCodec.readString(i),
            new HashSet<>(EncodedDataCodec.readStrings(i)),
            SecurityConfigurationSerialiser.readOptional(i)));
        final AnonymousConnectionAction action = AnonymousConnectionAction.values()[EncodedDataCodec.readByte(in)];
        final HashSet<String> anonymousRoles = new HashSet<>(EncodedDataCodec.readStrings(in));
        final Map<String, SessionPropertyValidation> properties = new HashMap<>();
        // Reads a 32-bit count followed by that many name, tag and data entries; a name repeated
        // later replaces the earlier validation.
        for (int n = EncodedDataCodec.readInt32(in); n > 0; n--) {
            final String name = EncodedDataCodec.readString(in);
            // Only tag 0 gives a values validation; any other tag byte, not just 1, is read as a
            // regular expression.
            properties.put(name, EncodedDataCodec.readByte(in) == 0 ?
                new ValuesSessionPropertyValidationImpl(new HashSet<>(EncodedDataCodec.readStrings(in))) :
                new MatchesSessionPropertyValidationImpl(EncodedDataCodec.readString(in)));
        }
        return new SystemAuthenticationConfigurationImpl(principals, action, anonymousRoles, properties);
    }
}
