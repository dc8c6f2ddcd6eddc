// The name of the app, set when the app is set up
var applicationName = "Application";
document.title = applicationName;
