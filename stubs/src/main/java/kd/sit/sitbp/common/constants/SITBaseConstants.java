package kd.sit.sitbp.common.constants;

/** Stand-in for the shared social-insurance layer's base constants (the plug-ins use none of them). */
public interface SITBaseConstants {
}
