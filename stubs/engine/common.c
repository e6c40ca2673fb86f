/* Stand-in for the native download/sign-in engine (the sign-in service is not rebuilt; any account signs in): common library. */
int common_version(void)
{
	return 1;
}
