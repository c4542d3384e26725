App({
  onLaunch: function () {
    console.log('tab applet launched');
  }
});
