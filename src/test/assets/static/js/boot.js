var boot = true;
