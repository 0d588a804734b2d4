package com.belmeno.mgpa.engine;

public enum EngineType {
    UNKNOWN("Unknown"), ANDROID("Android"), UNITY("Unity"), UNREAL("UE"), COCOS("Cocos"),UFO("UFO");

    String label;

    EngineType(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Finds the engine type with the given label, or UNKNOWN if none matches.
     */
    public static EngineType fromLabel(String label) {
        // Matching is exact and case-sensitive. A null or unmatched label falls through to
        // UNKNOWN, since equals on null is false.
        EngineType type = UNKNOWN;
        for (EngineType item : EngineType.values()) {
            if (item.getLabel().equals(label)) {
                type = item;
                break;
            }
        }
        return type;
    }
}
