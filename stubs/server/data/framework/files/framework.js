// Minimal base library served by the local store server: it only names its version.
var __frameworkVersion = "1.0.0";
