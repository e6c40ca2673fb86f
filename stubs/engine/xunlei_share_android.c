/* Stand-in for the native download/sign-in engine (the sign-in service is not rebuilt; any account signs in): share library. */
int share_version(void)
{
	return 1;
}
