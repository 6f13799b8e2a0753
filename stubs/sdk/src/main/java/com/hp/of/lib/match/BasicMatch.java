// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.match;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.hp.of.lib.ProtocolVersion;

/**
 * The match objects: an immutable one, and the mutable one that {@link MatchFactory} makes.
 */
class BasicMatch implements Match {

    private final ProtocolVersion version;
    final List<MatchField> fields;

    BasicMatch(ProtocolVersion version, List<MatchField> fields) {
        this.version = version;
        this.fields = fields;
    }

    @Override
    public ProtocolVersion getVersion() {
        return version;
    }

    @Override
    public List<MatchField> getMatchFields() {
        return Collections.unmodifiableList(fields);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Match))
            return false;
        Match m = (Match) o;
        return m.getVersion() == version && m.getMatchFields().equals(fields);
    }

    @Override
    public int hashCode() {
        return 31 * (version == null ? 0 : version.hashCode()) + fields.hashCode();
    }

    @Override
    public String toString() {
        return "Match" + fields;
    }

    static final class Mutable extends BasicMatch implements MutableMatch {

        Mutable(ProtocolVersion version) {
            super(version, new ArrayList<MatchField>());
        }

        @Override
        public MutableMatch addField(MatchField field) {
            if (field == null)
                throw new IllegalArgumentException("Null match field");
            fields.add(field);
            return this;
        }

        @Override
        public Match toImmutable() {
            return new BasicMatch(getVersion(), new ArrayList<MatchField>(fields));
        }
    }
}
