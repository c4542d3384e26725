App({
  onLaunch: function (options) {
    console.log('sample applet launched at ' + options.path);
  }
});
Page({
  data: { title: 'Sample applet', opened: 0 },
  onLoad: function () {
    this.setData({ opened: this.data.opened + 1 });
  }
});
